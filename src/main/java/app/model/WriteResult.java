/*
 * The bbs_write answer, with KeywordCountResult's code and data.count fields.
 */
package app.model;

public class WriteResult extends KeywordCountResult {
}
