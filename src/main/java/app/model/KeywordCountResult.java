package app.model;

/**
 * The keyword-count answer: {"code": "200", "data": {"count": "3"}}.
 */
public class KeywordCountResult {
    public String code;
    public Data data;

    public static class Data {
        /**
         * A string, not a number, so readers must parse it. data is null when the answer has no
         * "data" object.
         */
        public String count;
    }
}
