package floaty;

/**
 * What a script sees of its floating window: position and size, and how to change them.
 */
public interface FloatyWindowBridge {
    void updateMeasure(int width, int height);

    void updatePosition(int x, int y);

    int getX();

    int getY();

    int getWidth();

    int getHeight();

    int getScreenWidth();

    int getScreenHeight();
}
