/*
 * Provides a full-screen canvas base that draws its own soft-key command bar, maps keypad digits
 * to game actions, and paints either a tiled image or a solid-color background. Commands added
 * here are held in two slots, left and right, chosen by command type. Button images are fetched
 * through the subclass's loadImage. A soft-key press sets a pressed flag and forwards that slot's
 * command to the registered listener, and paintCommands later draws the pressed or normal image
 * from that flag. initScreen switches to full screen and refreshes the height that the drawing
 * code uses.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseCanvas extends Canvas {

    //Screen size
    protected int width;
    protected int height;

    private Image backgroundImage;
    /**
     * Static, so the last initScreen call on any canvas decides tiling for every canvas.
     */
    public static boolean tiled = true;

    private Command leftCommand;
    private Command rightCommand;
    private Image leftCommandImage;
    private Image leftCommandPressedImage;
    private Image rightCommandImage;
    private Image rightCommandPressedImage;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean commandsVisible;
    private CommandListener commandListener;
    /**
     * Used only to size the command bar when neither command has an image.
     */
    private Font font;

    public BaseCanvas() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        commandsVisible = false;
        width = getWidth();
        // width is captured once here, while height is read again in initScreen after full screen
        // mode is on.
        height = getHeight();
        
        System.out.println("C Width1 " + getWidth());
        System.out.println("C Height1 " + getHeight());

    }

    /**
     * Fills the shared static fonts on GameScreen: a plain body font and a bold title font, both
     * small system faces.
     */
    public final void loadFonts() {
        GameScreen.bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        GameScreen.titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    public final void initScreen(Display display) {
        //Tile the background only when an image is present
        tiled = (backgroundImage != null);

        setFullScreenMode(true);

        //Full screen mode changes the available height
        height = getHeight();
        
        System.out.println("C Width2 " + width);
        System.out.println("C Heigh2t " + height);

    }

    //S U P O R T   C O M M A N D S
    public final void setCommandsVisible(boolean commandsVisible) {
        this.commandsVisible = commandsVisible;
    }

    public final void addCommand(Command cmd) {
        // Image names come from the lowercased label, so a command labelled "Back" loads "back_up"
        // and "back_dn". A missing pressed image falls back to the normal one.
        String cmdImageName = cmd.getLabel().toLowerCase();
        Image cmdImage = loadImage(cmdImageName + "_up");
        Image cmdPressedImage = loadImage(cmdImageName + "_dn");

        if (cmdPressedImage == null) {
            cmdPressedImage = cmdImage;
        }

        // Each side holds one command, so a second command for the same side replaces the first.
        // Types not listed, such as STOP, are dropped. The command is not passed to the
        // superclass.
        switch (cmd.getCommandType()) {
            case Command.SCREEN:
            case Command.BACK:
            case Command.CANCEL:
            case Command.HELP:
            case Command.EXIT:
                rightCommand = cmd;
                rightCommandImage = cmdImage;
                rightCommandPressedImage = cmdPressedImage;
                break;

            case Command.OK:
            case Command.ITEM:
                leftCommand = cmd;
                leftCommandImage = cmdImage;
                leftCommandPressedImage = cmdPressedImage;
                break;
        }
    }

    public final void removeCommand(Command cmd) {
        // Matches by reference and clears at most one side.
        if (leftCommand == cmd) {
            leftCommand = null;
            leftCommandImage = null;
            leftCommandPressedImage = null;
        } else if (rightCommand == cmd) {
            rightCommand = null;
            rightCommandImage = null;
            rightCommandPressedImage = null;
        }
    }

    public final void setCommandListener(CommandListener cmdListener) {
        commandListener = cmdListener;
    }

    //S U P O R T   A C T I O N S
    public void keyPressed(int keyCode) {
        // Without a listener nothing happens, not even the pressed flag, so the button images stay
        // unpressed.
        if (commandListener == null) {
            return;
        }
        
        //-6 is the left soft key, -7 the right soft key
        if (leftCommand != null && keyCode == -6) {
            leftPressed = true;
            commandListener.commandAction(leftCommand, this);
        }
        if (rightCommand != null && keyCode == -7) {
            rightPressed = true;
            commandListener.commandAction(rightCommand, this);
        }
    }

    public void keyReleased(int keyCode) {        
        // Code -5 also clears the left flag, though keyPressed never sets it from -5.
        if (keyCode == -5 || keyCode == -6) {
            leftPressed = false;
        }
        
        if (keyCode == -7) {
            rightPressed = false;
        }
    }

    public final int mapKeyToAction(int keyCode) {
        int gameAction = 0;

        // getGameAction throws for codes the device does not recognize. Catching it leaves
        // gameAction at 0, so the keypad fallback below still applies; for example, '2' gives UP.
        try {
            gameAction = this.getGameAction(keyCode);
        } catch (Exception e) {
        }

        if (gameAction == 0) {
            if (keyCode == '2') {
                gameAction = UP;
            } else if (keyCode == '8') {
                gameAction = DOWN;
            } else if (keyCode == '4') {
                gameAction = LEFT;
            } else if (keyCode == '6') {
                gameAction = RIGHT;
            } else if (keyCode == '5') {
                gameAction = FIRE;
            }
        }

        return gameAction;
    }

    public final void paintCommands(Graphics g) {
        int cmdBarHeight = getCommandBarHeight();
        // Text sits two pixels above the bar top: with height 320 and a 16-pixel bar, labels are
        // drawn from y 302.
        int cmdTextY = height - cmdBarHeight - 1 - 1;
        int currentColor = g.getColor();

        if (leftCommandImage != null) {
            g.drawImage(leftPressed ? leftCommandPressedImage : leftCommandImage, 0, height - 1, Graphics.BOTTOM | Graphics.LEFT);
        } else if (leftCommand != null && commandsVisible) {
            g.setColor(0xffffff);
            g.drawString(leftCommand.getLabel(), 1, cmdTextY, Graphics.TOP | Graphics.LEFT);
        }

        if (rightCommandImage != null) {
            g.drawImage(rightPressed ? rightCommandPressedImage : rightCommandImage, width - 1, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
        } else if (rightCommand != null && commandsVisible) {
            g.setColor(0xffffff);
            g.drawString(rightCommand.getLabel(), width - 1, cmdTextY, Graphics.TOP | Graphics.RIGHT);
        }

        // Restores the caller's color, since drawing text switches it to white.
        g.setColor(currentColor);
    }

    public final int getCommandBarHeight() {
        int barHeight = 0;
        if (leftCommandImage != null) {
            barHeight = leftCommandImage.getHeight();
        }
        // Takes the taller image, so heights of 18 and 22 give 22. With no images it falls back to
        // the font height.
        if (rightCommandImage != null && rightCommandImage.getHeight() > barHeight) {
            barHeight = rightCommandImage.getHeight();
        }
        if (barHeight == 0 && font != null) {
            barHeight = font.getHeight();
        }
        return barHeight;
    }

    public final void paintBackground(Graphics g) {
        paintArea(g, 0, 0, width, height);
    }

    public final void paintArea(Graphics g, int x, int y, int w, int h) {
        // MIDP setColor ignores the top byte, so the solid fill uses only the low 24 bits of this
        // value.
        paintAreaWithColor(g, x, y, w, h, 0xA0222222);
    }

    public final void paintAreaWithColor(Graphics g, int x, int y, int w, int h, int rgb) {
        g.setClip(x, y, w, h);

        if (tiled) {
            int separationX = this.backgroundImage.getWidth();
            int separationY = this.backgroundImage.getHeight();

            // Adds one column beyond an exact fit when w divides evenly. A width of 240 with
            // 64-pixel tiles gives 4 columns covering 256 pixels, and the clip trims the overflow.
            for (int ix = 0; ix < (w + separationX) / separationX; ix++) {
                for (int iy = 0; iy < (h + separationY) / separationY; iy++) {
                    g.drawImage(this.backgroundImage, x + separationX * ix, y + separationY * iy, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            //Solid background color
            g.setColor(rgb);
            g.fillRect(x, y, w, h);
        }

        // Resets the clip to the whole screen, not to whatever clip the caller had before.
        g.setClip(0, 0, this.width, this.height);
    }

    /**
     * A null result is handled by addCommand: the pressed state reuses the normal image, or text
     * is drawn when both images are null.
     */
    protected abstract Image loadImage(String fileName);
}
