/*
 * Contract that supplies item and selection data sources and a refresh call; HOLDER exposes one
 * shared Holder instance.
 */
package app.contract;

import app.data.DataSource;

public interface Presenter {

    Holder HOLDER = Holder.INSTANCE;

    DataSource getItems();

    DataSource getSelection();

    void refresh();

    final class Holder {
        static final Holder INSTANCE = new Holder();

        private Holder() {}
    }
}
