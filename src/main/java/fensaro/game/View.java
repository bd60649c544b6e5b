package fensaro.game;

// The canvas size, set once at start.
public final class View {
    public static int width;
    public static int height;
}
