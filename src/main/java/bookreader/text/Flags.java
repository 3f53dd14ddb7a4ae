package bookreader.text;

final class Flags {
    // when set, the menu draws its tab bar
    public static boolean showPager;
}
