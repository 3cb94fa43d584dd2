/**
 * Module needs org.json, beanutils and, only at compile time, Lombok.
 */
module com.zoho.yali.core.state {

    //@formatter:off
    requires org.json;
    requires commons.beanutils;
    requires static lombok;

    exports com.zoho.yali.core.state;

    //@formatter:on
}
