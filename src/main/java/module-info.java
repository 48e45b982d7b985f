/*
Exports

io.fair_acc.dataset
io.fair_acc.dataset.events
io.fair_acc.dataset.locks
io.fair_acc.dataset.remote
io.fair_acc.dataset.spi
io.fair_acc.dataset.spi.fastutil
io.fair_acc.dataset.spi.financial
io.fair_acc.dataset.spi.financial.api.attrs
io.fair_acc.dataset.spi.financial.api.ohlcv
io.fair_acc.dataset.spi.utils
io.fair_acc.dataset.testdata
io.fair_acc.dataset.testdata.spi
io.fair_acc.dataset.utils
io.fair_acc.dataset.utils.trees
*/

module io.fair_acc.dataset {
    // The module reads the bench module and also Apache Commons Lang and SLF4J; removing any of
    // these breaks compilation of packages that import them.
    requires io.fair_acc.bench;
    
    requires org.apache.commons.lang3;
    requires org.slf4j;

    // Every package listed in the header comment is exported here, so the two lists must be kept
    // in step when packages are added or removed.
    exports io.fair_acc.dataset;
    exports io.fair_acc.dataset.events;
    exports io.fair_acc.dataset.locks;
    exports io.fair_acc.dataset.remote;
    exports io.fair_acc.dataset.spi;
    exports io.fair_acc.dataset.spi.fastutil;
    exports io.fair_acc.dataset.spi.financial;
    exports io.fair_acc.dataset.spi.financial.api.attrs;
    exports io.fair_acc.dataset.spi.financial.api.ohlcv;
    exports io.fair_acc.dataset.spi.utils;
    exports io.fair_acc.dataset.testdata;
    exports io.fair_acc.dataset.testdata.spi;
    exports io.fair_acc.dataset.utils;
    exports io.fair_acc.dataset.utils.trees;



}
