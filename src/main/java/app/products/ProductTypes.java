/*
 * Holds the drawable resource ids for product logos as constants; the private constructor stops
 * anyone creating an instance.
 */
package app.products;

import com.ralsalix.app.R;

/**
 * Product logos: DeviceModel's type of each product, shown by ControlLayout.setLogoImage.
 */
public final class ProductTypes {
    public static final int defaultType = R.drawable.product_logo_default;
    public static final int variantFourType = R.drawable.product_logo_variant_four;
    public static final int variantFiveType = R.drawable.product_logo_variant_five;

    private ProductTypes() {
    }
}
