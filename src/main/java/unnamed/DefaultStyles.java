/*
 * Holds one shared style, built once at class load by copying StyleSpec.DEFAULT with a StyleOption
 * made from OptionDefaults.base.
 */
package unnamed;

public abstract class DefaultStyles {
    public static final StyleSpec defaultStyle;

    static {
        StyleOption option = new StyleOption(OptionDefaults.base, 0, 0);
        defaultStyle = StyleSpec.copy(StyleSpec.DEFAULT, 0L, 0L, null, null, 0L, 0L, option, 15204351);
    }
}
