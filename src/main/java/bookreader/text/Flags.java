package bookreader.text;

final class Flags {
    // set when the screen takes pointer events: the menu draws its tab bar
    public static boolean touchScreen;
}
