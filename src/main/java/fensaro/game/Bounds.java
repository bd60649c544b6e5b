package fensaro.game;

// A rectangle: x and y are its top left corner.
public class Bounds {
    public int x;
    public int y;
    public int width;
    public int height;
}
