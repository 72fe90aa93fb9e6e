package com.obdelio.xmleditapp.edition;

import com.obdelio.util.VersionNumber;
import com.obdelio.xml.product.Product;

/**
 * The edition of the product, named by {@link Product#PRODUCT_EDITION}.
 */
public final class Edition extends Product {
    private Edition() {}

    /**
     * The Personal Edition, whose output is stamped.
     */
    public static final boolean IS_PERSONAL_EDITION = "Personal".equals(PRODUCT_EDITION);

    /**
     * An edition which is neither the Personal nor the Professional one.
     */
    public static final boolean IS_RESTRICTED_EDITION =
        !IS_PERSONAL_EDITION && !"Professional".equals(PRODUCT_EDITION);

    /**
     * For example "ObdeLio XML Editor Personal Edition".
     */
    public static String getProductLongName() {
        return PRODUCT_NAME + " " + PRODUCT_EDITION + " Edition";
    }

    /**
     * For example "ObdeLio XML Editor Personal Edition 11.3.0".
     */
    public static String getProductFullName() {
        return getProductLongName() + " " + getVersionString();
    }

    /**
     * The version number without its level, for example 11.3.0.
     */
    public static VersionNumber getVersionNumberNoLevel() {
        return new VersionNumber(VERSION_MAJOR, VERSION_MINOR, VERSION_MICRO);
    }
}
