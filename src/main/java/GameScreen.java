/*
 * Runs a small tile-map role-playing game on a 128 by 128 Nokia FullCanvas. The constructor starts
 * a game thread, and from then on that thread sits inside one modal loop at a time: field, menus,
 * battle, inventory or text pages. Each loop draws into an off-screen image, calls refreshAndWait
 * to repaint and sleep, and then reads and clears the static key flags that handleKeyInput sets.
 * Units live in ten-slot parallel static arrays, and script-visible state, including the player's
 * stats and item counts, lives in gameVars. saveGame and loadGame move all of this through one
 * record store record, and loadChapter rebuilds the map layers, collision data and event script
 * from resource data.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class GameScreen extends FullCanvas implements Runnable
{
    public GameScreen(BJGame bjgame)
    {
        thread = null;
        game = bjgame;
        random = new Random();
        // random is static, so each GameScreen replaces the generator that randomByte and
        // checkBattleCommand use; seeding it from the clock gives a different flee sequence on
        // each run.
        random.setSeed(System.currentTimeMillis());
        // Every drawing method paints into this SCR_W by SCR_H off-screen image through graphics;
        // drawBuffer copies it to the real screen while paint is running.
        image = Image.createImage(SCR_W, SCR_H);
        graphics = image.getGraphics();
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // One row of ARGB4444 pixels, one entry per screen column; fillRowPixels fills it and
        // drawPixelRows stamps it down the screen during fades.
        line = new short[SCR_W];
        paintEnabled = 0;
        // Four separate script banks: bank gets chapter event scripts through startScript and
        // global entries through runGlobalScript, talk drives the startup loop in runGame, code is
        // run by paint and the key handlers, and unitScript holds the script of the unit being
        // talked to.
        bank = new Bank(2, 3072);
        talk = new Bank(2, 300);
        code = new Bank(2, 64);
        unitScript = new Bank(0, 3072);
        // Judging by how the code reads them, resource 0 holds the global script data and the
        // prefix bytes, 1 unit images, 2 battle sprites, 3 interface images and the talk and code
        // scripts, 4 chapter maps, and 5 per-unit scripts.
        for(int i = 0; i < spriteResources.length; i++)
            spriteResources[i] = new SpriteResource(i);

        // Four choice panels used by addMessage, clearMessages and runMessageBox, each of which
        // checks the panel index is 0..3.
        for(int j = 0; j < 4; j++)
            menuPanels[j] = new MessageBox();

        active = false;
        // run() reaches the resources through BJGame.canvas before the constructor has returned.
        BJGame.canvas = this;
        // run() executes on this thread, so the whole game, including every modal menu loop,
        // blocks here rather than in the UI event thread.
        thread = new Thread(this);
        thread.start();
    }

    public final void run()
    {
        // runGame returns once the talk script's frame 0 yields a non-zero result; exitGame then
        // hands control back to BJGame.
        runGame();
        exitGame();
    }

    protected void paint(Graphics graphics1)
    {
        // The Graphics passed to paint is stored so drawBuffer and drawPixelRows can reach the
        // screen while this call is in progress; frame 0 of the code bank then does the painting.
        screenGraphics = graphics1;
        code.ExecuteFrame(0);
    }

    public void keyPressed(int j)
    {
        // keyCode has to be stored before frame 1 runs, because handleKeyInput and
        // updateGameAction read it instead of taking a parameter.
        keyCode = j;
        code.ExecuteFrame(1);
    }

    public void keyReleased(int j)
    {
        // The released key is not stored, so keyCode still holds the last pressed key while frame
        // 2 of the code bank runs.
        code.ExecuteFrame(2);
    }

    /**
     * active gates sleepUntilActive, so the game thread stalls in its next refreshAndWait while
     * paused; clearing key input on both edges stops a key held across a pause from acting
     * afterwards.
     */
    public synchronized void resume()
    {
        resetKeyInput();
        active = true;
    }

    public synchronized void pause()
    {
        resetKeyInput();
        active = false;
    }

    public void updateGameAction()
    {
        gameAction = getGameAction(keyCode);
    }

    /**
     * Little-endian, byte0 being the lowest byte; masking each byte with 0xff stops sign
     * extension. Bytes 0x10, 0x27, 0x00, 0x00 give 0x2710 = 10000, the inverse of writeInt.
     */
    public static int bytesToInt(byte byte0, byte byte1, byte byte2, byte byte3)
    {
        return (byte3 & 0xff) << 24 | (byte2 & 0xff) << 16 | (byte1 & 0xff) << 8 | byte0 & 0xff;
    }

    public static byte randomByte(int j)
    {
        // Shifting left and then unsigned right by one clears the sign bit, so the remainder lies
        // in 0..j-1 and randomByte(2) gives 0 or 1. The cast to byte keeps that range only for j
        // up to 128, and j must not be zero.
        return (byte)((random.nextInt() << 1 >>> 1) % j);
    }

    public void resetKeyInput()
    {
        // action = 0 stops held-key movement in showHelp and runField, which step only while
        // action is 1.
        action = 0;
        rKey = false;
        lKey = false;
        dKey = false;
        uKey = false;
        cKey = false;
        rightSoftKey = false;
        leftSoftKey = false;
    }

    /**
     * keyState works with endAction as a small press machine: 1 is a fresh press, 2 a press
     * already used once, 3 a press released before it was used. A fresh press becomes 2 here,
     * while a press endAction has marked released clears action, so a quick tap still gives one
     * step and a held key keeps action at 1 and steps every frame.
     */
    public void advanceKeyState()
    {
        if(keyState == 1)
            keyState = 2;
        else
        if(keyState == 3)
            action = 0;
    }

    /**
     * Game actions other than the four directions and FIRE leave keyState unchanged.
     */
    public void mapKeyToAction()
    {
        // handleKeyInput clears every direction flag before calling this, so at most one flag ends
        // up set per key press.
        switch(gameAction)
        {
        case LEFT:
            lKey = true;
            keyState = 1;
            break;

        case RIGHT:
            rKey = true;
            keyState = 1;
            break;

        case UP:
            uKey = true;
            keyState = 1;
            break;

        case DOWN:
            dKey = true;
            keyState = 1;
            break;

        case FIRE:
            cKey = true;
            keyState = 1;
            break;

        default:
            break;
        }
    }

    public void drawBuffer()
    {
        // Anchor 20 is TOP | LEFT, so the buffer's top-left corner sits at the screen origin.
        screenGraphics.drawImage(image, 0, 0, 20);
    }

    /**
     * Visibility changes clear held keys and are passed on to game.startApp and game.pauseApp.
     */
    protected void showNotify()
    {
        resetKeyInput();
        game.startApp();
    }

    protected void hideNotify()
    {
        resetKeyInput();
        game.pauseApp();
    }

    /**
     * Packs alpha k (0..15) into the top four bits and the 12-bit colour j into the low twelve,
     * the ARGB4444 layout drawPixelRows asks for. With j = 4095 and k = 8 every column holds
     * 0x8FFF, half-transparent white.
     */
    public void fillRowPixels(int j, int k)
    {
        for(int i = 0; i < SCR_W; i++)
            line[i] = (short)((k << 12) + (j & 0xfff));

    }

    /**
     * Draws nothing unless paintEnabled is set, which fadeIn and fadeOut do only while they run.
     * The single row in line is drawn i1 times, at rows k..k+i1-1 from column j, l pixels wide, in
     * format 4444 (ARGB4444) with transparency on; l must not exceed the SCR_W entries in line.
     */
    public void drawPixelRows(int j, int k, int l, int i1)
    {
        if(paintEnabled == 0)
            return;
        direct = DirectUtils.getDirectGraphics(screenGraphics);
        for(int j1 = 0; j1 < i1; j1++)
            direct.drawPixels(line, true, 0, l, j, j1 + k, l, 1, 0, 4444);

    }

    /**
     * The outline colour i1 goes at four one-pixel offsets and the fill colour l is drawn last on
     * top, giving a one-pixel outline around text anchored top-left at (j, k).
     */
    public void drawOutlinedText(String s, int j, int k, int l, int i1)
    {
        graphics.setColor(i1);
        graphics.drawString(s, j - 1, k, 20);
        graphics.drawString(s, j + 1, k, 20);
        graphics.drawString(s, j, k - 1, 20);
        graphics.drawString(s, j, k + 1, 20);
        graphics.setColor(l);
        graphics.drawString(s, j, k, 20);
    }

    /**
     * Copies the stream one byte at a time into a growable buffer and returns its contents, or
     * null when reading throws IOException.
     */
    public byte[] readResource(String s)
    {
        InputStream inputstream = null;
        ByteArrayOutputStream bytearrayoutputstream = null;
        try
        {
            inputstream = getClass().getResourceAsStream(s);
            bytearrayoutputstream = new ByteArrayOutputStream();
            int k;
            while((k = inputstream.read()) != -1) 
            {
                bytearrayoutputstream.write(k);
            }
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            inputstream.close();
            bytearrayoutputstream.close();
            inputstream = null;
            bytearrayoutputstream = null;
            return abyte0;
        }
        catch(IOException e)
        {
            return null;
        }
    }

    /**
     * repaint followed by serviceRepaints makes paint run before this returns, so the frame just
     * drawn into the buffer is shown before the thread sleeps; sleepUntilActive then waits j ms,
     * longer while paused. Each modal loop calls this once per frame.
     */
    public void refreshAndWait(int j)
    {
        repaint();
        serviceRepaints();
        sleepUntilActive(j);
    }

    public void redraw()
    {
        drawBuffer();
    }

    /**
     * The release side of the press machine in advanceKeyState: a press already used (2) stops
     * repeating by clearing action, while a press not yet used (1) becomes 3 so the next
     * advanceKeyState still lets it act once.
     */
    public void endAction()
    {
        if(keyState == 2)
            action = 0;
        else
        if(keyState == 1)
            keyState = 3;
    }

    public void handleKeyInput()
    {
        // Setting action to 1 arms held-key stepping, and clearing the flags leaves only the
        // newest key visible to the loops.
        action = 1;
        rKey = false;
        lKey = false;
        dKey = false;
        uKey = false;
        cKey = false;
        rightSoftKey = false;
        leftSoftKey = false;
        // -6 and -7 are the left and right soft key codes of the Nokia FullCanvas (KEY_SOFTKEY1
        // and KEY_SOFTKEY2); they have no game action, so they are tested before getGameAction.
        if(keyCode == -6)
        {
            leftSoftKey = true;
            keyState = 1;
            return;
        }
        if(keyCode == -7)
        {
            rightSoftKey = true;
            keyState = 1;
            return;
        } else
        {
            // Any other key is turned into a game action and then into one direction or fire flag.
            updateGameAction();
            mapKeyToAction();
            return;
        }
    }

    /**
     * Shows text in pages of two ten-character lines in the bottom box, waiting on each page for
     * fire, the left soft key or down. ai holds line start offsets, with unused entries left at
     * the text length, and empty text or text of 140 characters or more shows nothing. For 25
     * characters ai begins 0, 10, 20, 25, so page one shows characters 0-9 and 10-19 and page two
     * shows 20-24 alone.
     */
    public void showScrollingText(int j, String s)
    {
        int k = s.length();
        int ai[] = new int[14];
        ai[0] = 0;
        ai[1] = k;
        ai[2] = k;
        ai[3] = k;
        ai[4] = k;
        ai[5] = k;
        ai[6] = k;
        ai[7] = k;
        ai[8] = k;
        ai[9] = k;
        ai[10] = k;
        ai[11] = k;
        ai[12] = k;
        ai[13] = k;
        int i1 = 10;
        if(k == 0 || k >= i1 * ai.length)
            return;
        // split the text into lines of ten characters
        int k1 = 1;
        // Each time j1 reaches the next multiple of ten a new line starts there, and k1 ends as
        // the number of lines.
        for(int j1 = 0; j1 < k; j1++)
            if(j1 >= i1 * k1)
                ai[k1++] = j1;

        // l1 steps by two because each page shows lines l1 and l1 + 1.
        for(int l1 = 0; l1 < k1; l1 += 2)
        {
            resetKeyInput();
            int i2 = 56;
            boolean flag = false;
            int j2 = 0;
            do
            {
                if(flag)
                    break;
                // With a tile sheet loaded the current map stays visible behind the box; during a
                // fight tileSheet is null, so the screen is cleared to black instead.
                if(tileSheet != null)
                    drawMap();
                else
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, SCR_W, SCR_H);
                }
                drawInfoBox(64);
                graphics.setColor(0xffffff);
                graphics.drawSubstring(s, ai[l1], ai[l1 + 1] - ai[l1], 4, SCR_H - i2 + 4, 20);
                // The second line is drawn only when it starts before the end of the text, and the
                // bounds test keeps ai[l1 + 2] inside the array on the last page.
                if(ai[l1 + 1] < k)
                    graphics.drawSubstring(s, ai[l1 + 1], (l1 + 2 < ai.length ? ai[l1 + 2] : k) - ai[l1 + 1], 4, SCR_H - i2 + 4 + 14, 20);
                // j2 alternates between 0 and 2, so the down cursor bobs two pixels each frame as
                // a continue hint.
                drawCursor(56, SCR_H - i2 + 40 + j2, 1);
                j2 += 2;
                if(j2 >= 4)
                    j2 = 0;
                refreshAndWait(frameSleep);
                // Only the keys that advance the page are cleared here; resetKeyInput at the next
                // page clears the rest.
                if(cKey || leftSoftKey || dKey)
                {
                    dKey = false;
                    leftSoftKey = false;
                    cKey = false;
                    flag = true;
                }
            } while(true);
        }

        resetKeyInput();
    }

    /**
     * j == 0 clears to black and any other value to white.
     */
    public void clearScreen(int j)
    {
        if(j == 0)
        {
            graphics.setColor(0);
        } else
        {
            graphics.setColor(0xffffff);
        }
        graphics.fillRect(0, 0, SCR_W, SCR_H);
    }

    public void drawDialogFrame()
    {
        // Covers the whole screen with the fade row; it draws only while a fade has paintEnabled
        // set.
        drawPixelRows(0, 0, SCR_W, SCR_H);
    }

    public void drawImageFromBank(int j, int k, int l)
    {
        // 4095 is white in the 12-bit colour that fillRowPixels packs, so fades after this picture
        // go through white.
        fadeColor = 4095;
        pictureImage = spriteResources[3].getFrameImage(j);
        graphics.drawImage(pictureImage, k, l, 20);
        pictureImage = null;
        // The picture is released right after drawing and the collector is asked to run, so only
        // the copy in the buffer remains.
        System.gc();
    }

    /**
     * Draws a filled arrow 8 pixels across and 6 deep at (j, k) in colour i1: l 0 points up and 1
     * down using horizontal spans, 2 points left and 3 right using vertical spans, and other
     * values draw nothing. Each table pair gives a span's start offset and extra length, so row 0
     * of the up arrow runs from x + 3 to x + 4.
     */
    public void drawArrow(int j, int k, int l, int i1)
    {
        graphics.setColor(i1);
        if(l == 0)
        {
            int ai[] = {
                3, 3, 2, 1, 1, 0
            };
            int ai1[] = {
                1, 1, 3, 5, 5, 7
            };
            for(int i2 = 5; i2 >= 0; i2--)
                graphics.drawLine(j + ai[i2], k + i2, j + ai[i2] + ai1[i2], k + i2);

            return;
        }
        if(l == 1)
        {
            int ai2[] = {
                0, 1, 1, 2, 3, 3
            };
            int ai3[] = {
                7, 5, 5, 3, 1, 1
            };
            for(int j2 = 5; j2 >= 0; j2--)
                graphics.drawLine(j + ai2[j2], k + j2, j + ai2[j2] + ai3[j2], k + j2);

            return;
        }
        if(l == 2)
        {
            int ai4[] = {
                3, 3, 2, 1, 1, 0
            };
            int ai5[] = {
                1, 1, 3, 5, 5, 7
            };
            for(int k2 = 0; k2 < 6; k2++)
                graphics.drawLine(j + k2, k + ai4[k2], j + k2, k + ai4[k2] + ai5[k2]);

            return;
        }
        if(l == 3)
        {
            int ai6[] = {
                0, 1, 1, 2, 3, 3
            };
            int ai7[] = {
                7, 5, 5, 3, 1, 1
            };
            for(int l2 = 0; l2 < 6; l2++)
                graphics.drawLine(j + l2, k + ai6[l2], j + l2, k + ai6[l2] + ai7[l2]);

            return;
        } else
        {
            return;
        }
    }

    /**
     * Draws a shaded triangle cursor at (j, k), 9 by 5 pixels for up (l 0) and down (1) and 5 by 9
     * for left (2) and right (3); other values draw nothing. The orange-red body is followed by a
     * light line, a pale highlight and a dark red edge that give it depth.
     */
    public void drawCursor(int j, int k, int l)
    {
        if(l == 0)
        {
            graphics.setColor(0xff3300);
            int ai[] = {
                4, 3, 2, 1, 0
            };
            int ai1[] = {
                0, 2, 4, 6, 8
            };
            for(int l1 = 0; l1 < 5; l1++)
                graphics.drawLine(j + ai[l1], k + l1, j + ai[l1] + ai1[l1], k + l1);

            graphics.setColor(0xff9999);
            graphics.drawLine(j, k + 4, j + 4, k);
            graphics.setColor(0xffccff);
            graphics.drawLine(j + 2, k + 3, j + 4, k + 1);
            graphics.setColor(0x990000);
            graphics.drawLine(j + 5, k + 1, j + 9, k + 4);
            return;
        }
        if(l == 1)
        {
            graphics.setColor(0xff3300);
            int ai2[] = {
                0, 1, 2, 3, 4
            };
            int ai3[] = {
                8, 6, 4, 2, 0
            };
            for(int i2 = 0; i2 < 5; i2++)
                graphics.drawLine(j + ai2[i2], k + i2, j + ai2[i2] + ai3[i2], k + i2);

            graphics.setColor(0xff9999);
            graphics.drawLine(j, k, j + 4, k + 4);
            graphics.setColor(0xffccff);
            graphics.drawLine(j + 2, k + 1, j + 4, k + 3);
            graphics.setColor(0x990000);
            graphics.drawLine(j + 8, k, j + 5, k + 3);
            return;
        }
        if(l == 2)
        {
            graphics.setColor(0xff3300);
            int ai4[] = {
                4, 3, 2, 1, 0
            };
            int ai5[] = {
                0, 2, 4, 6, 8
            };
            for(int j2 = 0; j2 < 5; j2++)
                graphics.drawLine(j + j2, k + ai4[j2], j + j2, k + ai4[j2] + ai5[j2]);

            graphics.setColor(0xff9999);
            graphics.drawLine(j, k + 4, j + 4, k);
            graphics.setColor(0xffccff);
            graphics.drawLine(j + 1, k + 4, j + 3, k + 2);
            graphics.setColor(0x990000);
            graphics.drawLine(j + 1, k + 5, j + 4, k + 8);
            return;
        }
        if(l == 3)
        {
            graphics.setColor(0xff3300);
            int ai6[] = {
                0, 1, 2, 3, 4
            };
            int ai7[] = {
                8, 6, 4, 2, 0
            };
            for(int k2 = 0; k2 < 5; k2++)
                graphics.drawLine(j + k2, k + ai6[k2], j + k2, k + ai6[k2] + ai7[k2]);

            graphics.setColor(0xff9999);
            graphics.drawLine(j, k, j + 4, k + 4);
            graphics.setColor(0xffccff);
            graphics.drawLine(j + 1, k + 2, j + 3, k + 4);
            graphics.setColor(0x990000);
            graphics.drawLine(j, k + 8, j + 3, k + 5);
            return;
        } else
        {
            return;
        }
    }

    /**
     * Needs pictureImage loaded by the caller. j1 pushes the left arrow left and the right arrow
     * right, so alternating it between 0 and 2 makes the arrows pulse; k1 picks the caption from
     * strings.
     */
    public void drawTitleScreen(int j, int k, int l, int i1, int j1, int k1)
    {
        graphics.setColor(105, 225, 30);
        graphics.fillRect(0, 0, SCR_W, SCR_H);
        graphics.drawImage(pictureImage, 0, 0, 20);
        drawArrow(j - j1, k, 2, 0xeaa11e);
        drawArrow(l + j1, i1, 3, 0xeaa11e);
        drawOutlinedText(strings[k1], 42, 108, 0xffffff, 0xa01010);
    }

    /**
     * A four-option title menu whose choice is written to gameVars[j]: left or up and right or
     * down cycle l through 0..3, select on 2 shows help and stays, and select on 0, 1 or 3 ends
     * the menu.
     */
    public void runCommandMenu(int j)
    {
        pictureImage = spriteResources[3].getFrameImage(4);
        int k = 0;
        int l = 0;
        int i1 = 28;
        int j1 = 111;
        int k1 = 98;
        int l1 = 111;
        fadeColor = 0;
        // fadeIn and fadeOut around the first title frame raise the overlay in fadeColor (black
        // here) to full and lower it again, so the title appears out of black.
        fadeIn(0);
        drawTitleScreen(i1, j1, k1, l1, k, l);
        fadeOut(0);
        boolean flag = false;
        do
        {
            if(flag)
                break;
            drawTitleScreen(i1, j1, k1, l1, k, l);
            refreshAndWait(frameSleep);
            // k toggles between 0 and 2 each frame to pulse the arrows.
            k += 2;
            if(k >= 4)
                k = 0;
            if(lKey || uKey)
            {
                uKey = false;
                lKey = false;
                l--;
                if(l < 0)
                    l = 3;
            } else
            if(rKey || dKey)
            {
                dKey = false;
                rKey = false;
                l++;
                if(l >= 4)
                    l = 0;
            } else
            if(cKey || leftSoftKey)
            {
                leftSoftKey = false;
                cKey = false;
                if(l == 2)
                {
                    showHelp();
                } else
                {
                    if(l != 0 && l != 1 && l != 3)
                        continue;
                    gameVars[j] = l;
                    flag = true;
                }
            }
        } while(true);
        // Leaving with option 3 fades to white and any other option to black; the title picture is
        // then released.
        fadeColor = 0;
        if(l == 3)
            fadeColor = 4095;
        fadeIn(0);
        if(gameVars[101] <= -1)
            gameVars[j] = l;
        pictureImage = null;
        System.gc();
    }

    /**
     * Shows TextResources.introLines six at a time from line j, scrolled with up and down and left
     * with the right soft key. An arrow turns red when more lines lie in its direction; with ten
     * lines j ranges 0..4. Scrolling goes through action and advanceKeyState, so holding a key
     * keeps scrolling every frame.
     */
    public void showHelp()
    {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, SCR_W, SCR_H);
        int j = 0;
        boolean flag = false;
        do
        {
            if(flag)
                break;
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, SCR_W, SCR_H);
            graphics.setColor(14680064);
            graphics.drawString("\u6E38\u620F\u5E2E\u52A9", 40, 2, 20);
            // Anchor 40 is BOTTOM | RIGHT, placing the label in the lower right corner above the
            // right soft key.
            graphics.drawString("\u8FD4\u56DE", SCR_W - 1, SCR_H - 1, 40);
            for(int i1 = 0; i1 < 6; i1++)
            {
                graphics.setColor(0xc0c0c0);
                graphics.drawString(TextResources.introLines[i1 + j], 4, i1 * 16 + 18, 20);
            }

            int j1 = 0xc0c0c0;
            if(j > 0)
                j1 = 0xff0000;
            drawArrow(51, 118, 0, j1);
            int k1 = 0xc0c0c0;
            if(j < TextResources.introLines.length - 6)
                k1 = 0xff0000;
            drawArrow(68, 118, 1, k1);
            refreshAndWait(frameSleep);
            if(rightSoftKey)
            {
                rightSoftKey = false;
                flag = true;
            }
            if(uKey && action == 1)
            {
                advanceKeyState();
                if(j > 0)
                    j--;
            } else
            if(dKey && action == 1)
            {
                advanceKeyState();
                if(j < TextResources.introLines.length - 6)
                    j++;
            }
        } while(true);
    }

    /**
     * Must run before loadOrNewGame. It allocates unitImages, which loadUnitImage writes into, and
     * it empties the inventory loadGame appends to.
     */
    public void resetUnits()
    {
        // loadMapAssets reloads the tile sheet and gives a fresh 32-slot unitImages. Every unit
        // slot, the player's included, is made inactive with no kind or image, and the inventory
        // Vector is emptied while the item counts in gameVars are left as they are.
        loadMapAssets();
        for(int i = 0; i < 10; i++)
        {
            actorActive[i] = 0;
            actorType[i] = -1;
            actorImage[i] = -1;
            actorStepDir[i] = 0;
            actorImageFrame[i] = 0;
        }

        lastUnit = 0;
        bHard = 1;
        battleMonsterId = -1;
        inventory.removeAllElements();
    }

    public void initPlayerStats()
    {
        // HP_MAX and ATK_MAX are set only here and shown on the status screen; the caps applied in
        // play come from the stats row of the current level.
        gameVars[VAR_HP_MAX] = 80;
        gameVars[VAR_ATK_MAX] = 1000;
        gameVars[VAR_LEVEL] = 0;
        gameVars[VAR_EXP] = 0;
        // Level 0 reads row 0 of stats, so the player starts with that row's full HP and ATK.
        int j = gameVars[VAR_LEVEL];
        gameVars[VAR_HP] = stats[j][0];
        gameVars[VAR_ATK] = stats[j][1];
    }

    public void initGame()
    {
        // All 256 script variables, item counts and player stats included, are zeroed before the
        // stats are set again.
        for(int j = 0; j < 256; j++)
            gameVars[j] = 0;

        initPlayerStats();
        // Global entry 1 is started, and a result of 5 is continued with bank.resumeScript, the
        // same handling runField gives a 5.
        if(runGlobalScript(1) == 5)
            bank.resumeScript();
    }

    /**
     * Always moves actor 0, the player, one tile in direction j (4 up, 1 down, 2 left, 3 right),
     * returning 1 when moved and 0 when blocked; facing and the walk frame change even on a
     * blocked move. The player walks freely inside the view until its offset from the view edge
     * reaches YMORE or XMORE, after which the view scrolls with it while the map allows: with
     * viewY 0 and actorY 4, a step down makes viewY 1 and actorY 5, keeping the offset at 4.
     */
    public int stepPlayer(int j)
    {
        actorDir[0] = (byte)j;
        actorStepDir[0] = 0;
        actorImageFrame[0]++;
        if(actorImageFrame[0] >= actorImageCount[0])
            actorImageFrame[0] = 0;
        if(!canMove(0, j))
            return 0;
        // move the player, scrolling the view once it nears the edge
        if(j == 4)
        {
            if(actorY[0] - viewY > YMORE)
                actorY[0]--;
            else
            {
                if(viewY > 0)
                    viewY--;
                actorY[0]--;
            }
        } else
        if(j == 1)
        {
            if(actorY[0] - viewY < YMORE)
                actorY[0]++;
            else
            {
                if(viewY < mapHeight - SCR_MAX_H)
                    viewY++;
                actorY[0]++;
            }
        } else
        if(j == 2)
        {
            if(actorX[0] - viewX > XMORE)
                actorX[0]--;
            else
            {
                if(viewX > 0)
                    viewX--;
                actorX[0]--;
            }
        } else
        if(j == 3)
            if(actorX[0] - viewX < XMORE)
                actorX[0]++;
            else
            {
                if(viewX < mapWidth - SCR_MAX_W)
                    viewX++;
                actorX[0]++;
            }
        return 1;
    }

    /**
     * Returns the slot of the active unit on the tile the player faces, or -1. Only slots
     * 1..lastUnit are checked, lastUnit being set by drawUnits. A unit whose actorSize is 32 gives
     * 32 / 16 - 1 = 1 and so also covers the tile to its right, while size 16 gives 0 and one
     * tile.
     */
    public int findUnitAt()
    {
        byte byte0 = actorDir[0];
        int i = actorX[0];
        int j = actorY[0];
        int k = 0;
        int l = 0;
        if(byte0 == 4)
            l = -1;
        else
        if(byte0 == 1)
            l = 1;
        else
        if(byte0 == 2)
            k = -1;
        else
        if(byte0 == 3)
            k = 1;
        for(int i1 = 1; i1 <= lastUnit; i1++)
        {
            if(actorActive[i1] == 0)
                continue;
            int j1 = actorX[i1];
            int k1 = actorY[i1];
            if(j1 == i + k && k1 == j + l)
                return i1;
            int l1 = actorSize[i1] / 16 - 1;
            if(l1 > 0 && j1 + l1 == i + k && k1 == j + l)
                return i1;
        }

        return -1;
    }

    /**
     * Tests whether unit j can step one tile in direction k: false at the map edge, on a tile
     * whose collision byte has bit 0x80, or onto a tile that any other active unit covers. Wide
     * units are tested on their second tile as well, both as mover and as obstacle. A direction
     * outside 1..4 tests the unit's own tile.
     */
    public boolean canMove(int j, int k)
    {
        int l = actorX[j];
        int i1 = actorY[j];
        int j1 = 0;
        int k1 = 0;
        if(k == 4)
        {
            if(i1 <= 0)
                return false;
            k1 = -1;
        } else
        if(k == 1)
        {
            if(i1 >= mapHeight - 1)
                return false;
            k1 = 1;
        } else
        if(k == 2)
        {
            if(l <= 0)
                return false;
            j1 = -1;
        } else
        if(k == 3)
        {
            if(l >= mapWidth - 1)
                return false;
            j1 = 1;
        }
        // collisionMap is indexed by row, then column, so the y coordinate comes first.
        if((collisionMap[i1 + k1][l + j1] & 0x80) != 0)
            return false;
        int l1 = actorSize[j] / 16 - 1;
        if(l1 > 0 && (collisionMap[i1 + k1][(l + l1) + j1] & 0x80) != 0)
            return false;
        // Unlike findUnitAt, this loop covers all ten slots and skips only unit j and inactive
        // slots.
        for(int i2 = 0; i2 < 10; i2++)
        {
            if(i2 == j || actorActive[i2] == 0)
                continue;
            int j2 = actorX[i2];
            int k2 = actorY[i2];
            if(j2 == l + j1 && k2 == i1 + k1)
                return false;
            int l2 = actorSize[i2] / 16 - 1;
            if(l2 > 0 && j2 + l2 == l + j1 && k2 == i1 + k1)
                return false;
            if(l1 > 0 && j2 == (l + l1) + j1 && k2 == i1 + k1)
                return false;
        }

        return true;
    }

    /**
     * Draws active units in row order, so a lower unit covers a higher one. As a side effect
     * lastUnit becomes the highest active slot, and findUnitAt searches only up to it.
     */
    public void drawUnits()
    {
        for(byte byte0 = 0; byte0 < 10; byte0++)
        {
            // depthOrder[i] is -1 for an inactive slot and i for an active one, and depthKey holds
            // the row to sort on.
            depthOrder[byte0] = -1;
            if(actorActive[byte0] == 1)
            {
                depthOrder[byte0] = byte0;
                depthKey[byte0] = actorY[byte0];
                lastUnit = byte0;
            }
        }

        // sort by row so lower units are drawn on top
        for(byte byte1 = 0; byte1 < lastUnit; byte1++)
        {
            // Slot numbers and keys are swapped together so each pair stays matched; -1 entries
            // are skipped when drawing.
            for(byte byte3 = 0; byte3 < lastUnit - byte1; byte3++)
                if(depthKey[byte3] > depthKey[byte3 + 1])
                {
                    byte byte2 = depthOrder[byte3];
                    byte byte4 = depthKey[byte3];
                    depthOrder[byte3] = depthOrder[byte3 + 1];
                    depthKey[byte3] = depthKey[byte3 + 1];
                    depthOrder[byte3 + 1] = byte2;
                    depthKey[byte3 + 1] = byte4;
                }

        }

        for(byte byte5 = 0; byte5 <= lastUnit; byte5++)
        {
            byte byte6 = depthOrder[byte5];
            if(byte6 == -1)
                continue;
            // Positions are tiles relative to the view. Column -1 is allowed so a wide unit's
            // right half can show at the left edge, and row SCR_MAX_H so a tall sprite standing
            // just below the view still shows its top.
            int j = actorX[byte6] - viewX;
            int k = actorY[byte6] - viewY;
            if(j < -1 || j >= SCR_MAX_W || k < 0 || k >= SCR_MAX_H + 1)
                continue;
            byte byte7 = actorImage[byte6];
            if(byte7 < 0)
                continue;
            // Tile coordinates become pixels by shifting left 4 (16-pixel tiles), and a sprite
            // taller than 16 pixels is lifted by height - 16 so its base sits on the tile: a
            // 32-pixel sprite is drawn 16 pixels higher.
            int l = j << 4;
            int i1 = k << 4;
            byte byte8 = actorSize[byte6];
            byte byte9 = actorHeight[byte6];
            int k1 = byte9 - 16;
            // The player's strip has two walking frames per direction, so the cell is
            // actorImageFrame + (dir - 1) * 2; facing right (3) on frame 1 gives cell 5. Other
            // units use one cell per direction, dir - 1.
            if(unitImages[byte7] != null)
                if(byte6 == 0)
                    drawSpriteFrame(unitImages[byte7], l, i1 - k1, byte8, byte9, actorImageFrame[byte6] + (actorDir[byte6] - 1) * 2, 0);
                else
                    drawSpriteFrame(unitImages[byte7], l, i1 - k1, byte8, byte9, actorDir[byte6] - 1, 0);
        }

    }

    /**
     * Copies tile (l, i1) of the 16-pixel tile sheet to screen tile (j, k): the clip limits
     * drawing to the target cell and the whole sheet is offset so the chosen tile lands in it. For
     * l = 2 and i1 = 1 the sheet is drawn 32 pixels left of and 16 pixels above the cell. The clip
     * is reset to the full screen afterwards.
     */
    public void drawTile(int j, int k, int l, int i1)
    {
        int j1 = j << 4;
        int k1 = k << 4;
        int l1 = l << 4;
        int i2 = i1 << 4;
        graphics.setClip(j1, k1, 16, 16);
        graphics.drawImage(tileSheet, j1 - l1, k1 - i2, 20);
        graphics.setClip(0, 0, SCR_W, SCR_H);
    }

    /**
     * Overlay bytes pack the sheet column in bits 0-2 (0..7) and the row in bits 3-6 (0..15), so
     * 0x1A gives column 2, row 3. l and i1 are the map column and row, j and k the screen tile.
     */
    public void drawOverlayTile(int j, int k, int l, int i1)
    {
        byte byte0 = overlayMap[i1][l];
        int j1 = byte0 & 7;
        int k1 = (byte0 & 0x78) >> 3;
        drawTile(j, k, j1, k1);
    }

    /**
     * Layer 0 draws the base tiles of the 8 by 8 visible window plus overlays whose collision bits
     * 0x60 equal 0x40, which therefore lie under units; layer 1 draws overlays whose bits equal
     * 0x60, over the units. viewX + SCR_MAX_W must stay within the map arrays, which loadChapter's
     * clamping provides.
     */
    public void drawMapLayer(int j)
    {
        if(j == 0)
        {
            int k = 0;
            for(int k1 = viewY; k1 < viewY + SCR_MAX_H; k1++)
            {
                int l = 0;
                for(int l1 = viewX; l1 < viewX + SCR_MAX_W; l1++)
                {
                    byte byte0 = tileMap[k1][l1];
                    int i1 = byte0 & 7;
                    int j1 = (byte0 & 0x78) >> 3;
                    drawTile(l, k, i1, j1);
                    if((collisionMap[k1][l1] & 0x60) == 64)
                        drawOverlayTile(l, k, l1, k1);
                    // With showTriggers set, each trigger tile (bit 0x10) is painted blue and
                    // labelled with its trigger number, the low four bits, for checking maps.
                    if(showTriggers)
                    {
                        byte byte1 = collisionMap[k1][l1];
                        if((byte1 & 0x10) != 0)
                        {
                            graphics.setColor(255);
                            graphics.fillRect(l << 4, k << 4, 16, 16);
                            graphics.setColor(0xffffff);
                            graphics.drawString(Integer.toString(byte1 & 0xf), l << 4, k << 4, 20);
                        }
                    }
                    l++;
                }

                k++;
            }

        } else
        {
            int l1 = 0;
            for(int l2 = viewY; l2 < viewY + SCR_MAX_H; l2++)
            {
                int i2 = 0;
                for(int i3 = viewX; i3 < viewX + SCR_MAX_W; i3++)
                {
                    if((collisionMap[l2][i3] & 0x60) == 96)
                        drawOverlayTile(i2, l1, i3, l2);
                    i2++;
                }

                l1++;
            }

        }
    }

    /**
     * The order gives three depths: base and low overlays, then units sorted by row, then high
     * overlays on top.
     */
    public void drawMap()
    {
        drawMapLayer(0);
        drawUnits();
        drawMapLayer(1);
    }

    /**
     * j highlights battle command 0..3 with a 15-pixel cell, its name and a cursor; other values
     * such as 4, used during attack animations, show no highlight. drawHpBar reads
     * battleMonsterId, so this bar belongs to fights.
     */
    public void drawStatusBar(int j)
    {
        drawHpBar();
        graphics.setColor(134, 130, 15);
        graphics.fillRect(0, SCR_H - 32, SCR_W, 17);
        graphics.setColor(213, 207, 43);
        graphics.fillRect(0, SCR_H - 15, SCR_W, 15);
        if(j >= 0 && j <= 3)
        {
            graphics.setColor(241, 241, 28);
            graphics.fillRect(j * 15, SCR_H - 31, 15, 16);
            graphics.drawString(TextResources.battleCommands[j], 78, SCR_H - 29, 20);
        }
        graphics.drawImage(commandIcons, 0, SCR_H - 31, 20);
        graphics.setColor(0, 0, 0);
        graphics.drawString("\u751F\u547D", 2, SCR_H - 14, 20);
        graphics.drawString("\u4f53\u529b", 65, SCR_H - 14, 20);
        graphics.setColor(255, 0, 0);
        graphics.drawString(Integer.toString(gameVars[VAR_HP]), 32, SCR_H - 12, 20);
        graphics.drawString(Integer.toString(gameVars[VAR_ATK]), 96, SCR_H - 12, 20);
        graphics.setColor(100, 100, 100);
        graphics.drawRect(0, SCR_H - 32, SCR_W - 1, 31);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(1, SCR_H - 31, SCR_W - 3, 29);
        if(j >= 0 && j <= 3)
            drawCursor(16 * j + 2, SCR_H - 34, 1);
    }

    /**
     * Returns 0 when the command may run, 1 when an attack is refused for ATK below 3, and 2 when
     * flight fails. Flight always fails against a monster whose column 4 is 1, and otherwise on
     * half the rolls of randomByte(2).
     */
    public int checkBattleCommand(int j)
    {
        switch(j)
        {
        case 3:
            if(monsterStats[battleMonsterId][4] == 1)
                return 2;
            if(randomByte(2) == 0)
                return 2;
            break;

        case 0:
            if(gameVars[VAR_ATK] < 3)
                return 1;
            break;
        }
        return 0;
    }

    /**
     * Picks a command with left and right and leaves it in battleCommand[0]. Result 1 shows a
     * message for 10 frames and stays in the menu. Result 2 shows its message for 10 frames and
     * then ends with battleCommand[0] = 4. Select is ignored while that message runs.
     */
    public void runBattle()
    {
        resetKeyInput();
        String s = null;
        // k is the message state (0 none, 1 notice, 2 failed flight), l counts the frames it has
        // been shown, and byte0 is the highlighted command.
        int k = 0;
        byte byte0 = 0;
        int l = 0;
        boolean flag = false;
        do
        {
            if(flag)
                break;
            drawBattleBackground();
            drawEnemySprite(0, 0);
            drawPlayerSprite(0, 0);
            drawStatusBar(byte0);
            if(s != null && k > 0)
                drawOutlinedText(s, 0, SCR_H - 45, 0xffffff, 0xa01010);
            refreshAndWait(frameSleep);
            // After ten frames a notice clears and the menu goes on, while a failed flight ends
            // the loop so battleAction can give the monster its free hit.
            if(k > 0)
            {
                l++;
                if(l >= 10)
                {
                    s = null;
                    if(k == 2)
                        flag = true;
                    else
                        k = 0;
                }
            }
            // consumeSelect(true) also accepts the soft key on the select side of the current
            // softKeyMode.
            if(consumeSelect(true) && k != 2)
            {
                int i1 = checkBattleCommand(byte0);
                switch(i1)
                {
                case 0:
                    flag = true;
                    break;

                case 1:
                    s = "\u4f53\u529b\u4e0d\u8db3";
                    k = 1;
                    l = 0;
                    break;

                case 2:
                    s = "\u9003\u8dd1\u5931\u8d25";
                    k = 2;
                    l = 0;
                    break;
                }
            } else
            if(lKey)
            {
                lKey = false;
                byte0--;
                if(byte0 < 0)
                    byte0 = 3;
            } else
            if(rKey)
            {
                rKey = false;
                byte0++;
                if(byte0 >= 4)
                    byte0 = 0;
            }
        } while(true);
        battleCommand[0] = byte0;
        if(k == 2)
            battleCommand[0] = 4;
    }

    /**
     * The red bar's width is the monster's share of its full HP times SCR_W - 10: with full HP 40
     * and 10 left, 10 * 118 / 40 = 29 pixels. monsterStats[j][0] must be non-zero.
     */
    public void drawHpBar()
    {
        int j = battleMonsterId;
        graphics.setColor(0xffff00);
        graphics.fillRect(0, 0, SCR_W, 8);
        graphics.setColor(0xff0000);
        graphics.fillRect(2, 2, (monsterHp * (SCR_W - 10)) / monsterStats[j][0], 4);
    }

    public void drawBattleBackground()
    {
        graphics.drawImage(battleBackground, 0, 0, 20);
    }

    /**
     * Plays one four-frame attack animation and applies its damage: j == 0 is the player's attack,
     * any other j the monster's, and k == 1 halves the monster's damage. It returns true when the
     * attack ends the fight.
     */
    public boolean resolveRound(int j, int k)
    {
        int l = battleMonsterId;
        if(j == 0)
        {
            // player attacks
            int k1 = 0;
            int l1 = 0;
            int i2 = 0;
            int j2 = 0;
            boolean flag = false;
            // The attacker rises 12 pixels on each of the first two frames using strip cell 0,
            // then shows cell 1 while the defender shifts up one pixel per frame for two more; j2
            // grows by 2 per frame and stops the loop at 8.
            while(!flag)
            {
                drawBattleBackground();
                drawEnemySprite(0, k1);
                drawPlayerSprite(l1, i2);
                drawStatusBar(4);
                refreshAndWait(frameSleep);
                j2 += 2;
                if(l1 == 0)
                {
                    i2 += 12;
                    if(j2 >= 4)
                        l1 = 1;
                } else
                if(l1 == 1)
                {
                    k1--;
                    if(j2 >= 8)
                        flag = true;
                }
            }

            int i1 = gameVars[VAR_LEVEL];
            // An attack costs 3 ATK, floored at 0. checkBattleCommand refuses the attack below 3.
            gameVars[VAR_ATK] -= 3;
            if(gameVars[VAR_ATK] <= 0)
                gameVars[VAR_ATK] = 0;
            // Damage is the level's attack (stats column 2) minus the monster's defence (column
            // 2), at least 1: 12 against 5 deals 7.
            int j1 = stats[i1][2] - monsterStats[l][2];
            if(j1 <= 0)
                j1 = 1;
            monsterHp -= j1;
            if(monsterHp <= 0)
                return true;
            else
                return false;
        }
        // monster attacks
        int i = 0;
        int j1 = 0;
        int l2 = 0;
        int k2 = 0;
        boolean flag1 = false;
        while(!flag1)
        {
            drawBattleBackground();
            drawEnemySprite(j1, l2);
            drawPlayerSprite(0, i);
            drawStatusBar(4);
            refreshAndWait(frameSleep);
            k2 += 2;
            if(j1 == 0)
            {
                l2 += 12;
                if(k2 >= 4)
                    j1 = 1;
            } else
            if(j1 == 1)
            {
                i--;
                if(k2 >= 8)
                    flag1 = true;
            }
        }

        int i1 = gameVars[VAR_LEVEL];
        // Damage is the monster's attack (column 1) minus the level's defence (stats column 3),
        // halved when defending and then raised to at least 1: 9 against 4 deals 5, or 2 when
        // defending. Reaching 0 HP leaves the player at 1 HP and reports the loss.
        int l1 = monsterStats[l][1] - stats[i1][3];
        if(k == 1)
            l1 /= 2;
        if(l1 <= 0)
            l1 = 1;
        gameVars[VAR_HP] -= l1;
        if(gameVars[VAR_HP] <= 0)
        {
            gameVars[VAR_HP] = 1;
            return true;
        } else
        {
            return false;
        }
    }

    public void openItemMenu()
    {
        useItems();
    }

    /**
     * Runs the command in battleCommand[0]. 0 makes the player strike and then the monster answer.
     * 1 is a halved monster hit and then ATK + 1 up to the level cap. 2 opens items, 3 flees, and 4
     * is a free monster hit after a failed flight. It returns 8 for a win, 7 for a loss, 6 for a
     * flight, and 0 to keep fighting.
     */
    public int battleAction()
    {
        int i = gameVars[VAR_LEVEL];
        switch(battleCommand[0])
        {
        case 0:
            if(resolveRound(0, 0))
                return 8;
            // A short pause between the player's strike and the monster's answer.
            sleepUntilActive(frameSleep);
            if(resolveRound(1, 0))
                return 7;
            break;

        case 1:
            if(resolveRound(1, 1))
                return 7;
            // Defending also restores one ATK, capped at the current level's maximum in stats
            // column 1.
            gameVars[VAR_ATK]++;
            if(gameVars[VAR_ATK] >= stats[i][1])
                gameVars[VAR_ATK] = stats[i][1];
            break;

        case 2:
            openItemMenu();
            break;

        case 3:
            return 6;

        case 4:
            if(resolveRound(1, 0))
                return 7;
            break;
        }
        return 0;
    }

    /**
     * Fights monster j until battleAction returns 6, 7 or 8, and stores that in gameVars[k]. The
     * tile sheet is dropped for the fight and loaded again after.
     */
    public byte fightMonster(int j, int k)
    {
        // Column 3 of the monster's row picks its frame in resource 2, whose frame 0 is the
        // player's battle strip. The tile sheet is released first so it and the battle images are
        // not held at once.
        int l = monsterStats[j][3];
        tileSheet = null;
        battleSprites[0] = spriteResources[2].getFrameImage(0);
        battleSprites[1] = spriteResources[2].getFrameImage(l);
        battleBackground = spriteResources[3].getFrameImage(10);
        commandIcons = spriteResources[3].getFrameImage(11);
        int i1 = 0;
        battleMonsterId = j;
        monsterHp = monsterStats[j][0];
        boolean flag = false;
        do
        {
            if(flag)
                break;
            runBattle();
            switch(battleAction())
            {
            case 6:
                i1 = 6;
                flag = true;
                break;

            case 7:
                i1 = 7;
                flag = true;
                break;

            case 8:
                i1 = 8;
                flag = true;
                break;
            }
        } while(true);
        // A last still frame is shown, then every battle image is released and the tile sheet
        // reloaded for the map.
        gameVars[k] = i1;
        drawBattleBackground();
        drawEnemySprite(0, 0);
        drawPlayerSprite(0, 0);
        drawStatusBar(4);
        refreshAndWait(frameSleep);
        battleSprites[0] = null;
        battleSprites[1] = null;
        commandIcons = null;
        battleBackground = null;
        tileSheet = spriteResources[3].getFrameImage(7);
        // Only a win below the top level 19 earns experience: a fifth of the monster's full HP,
        // capped at the last row's threshold, so a monster with 50 HP gives 10. Crossing the
        // current level's threshold (column 4) raises at most one level per fight and refills HP
        // and ATK from the new row.
        if(gameVars[k] == 8)
        {
            int j1 = gameVars[VAR_LEVEL];
            if(j1 < 19)
            {
                int k1 = monsterStats[j][0] / 5;
                gameVars[VAR_EXP] += k1;
                if(gameVars[VAR_EXP] >= stats[19][4])
                    gameVars[VAR_EXP] = stats[19][4];
                StringBuffer stringbuffer = new StringBuffer("\u7ecf\u9a8c\u503c\u589e\u52a0");
                stringbuffer.append(k1);
                showScrollingText(2, stringbuffer.toString());
                stringbuffer = null;
                if(gameVars[VAR_EXP] >= stats[j1][4])
                {
                    j1++;
                    gameVars[VAR_HP] = stats[j1][0];
                    gameVars[VAR_ATK] = stats[j1][1];
                    gameVars[VAR_LEVEL]++;
                    showScrollingText(0, "\u4e3b\u89d2\u5347\u7ea7");
                }
            }
        }
        return (byte)gameVars[k];
    }

    /**
     * Battle sprites are 48-pixel cells; the player is centred at x 40 and y 58 on a 128 screen,
     * raised by k for the lunge, and j picks the strip cell.
     */
    public void drawPlayerSprite(int j, int k)
    {
        int l = (SCR_W >> 1) - 24;
        int i1 = (SCR_H >> 1) - 6;
        drawSpriteFrame(battleSprites[0], l, i1 - k, 48, 48, j, 0);
    }

    public void drawEnemySprite(int j, int k)
    {
        // The monster sits at y 8 plus k, above the player, so a negative k lifts it when hit.
        int l = (SCR_W >> 1) - 24;
        int i1 = (SCR_H >> 1) - 16;
        drawSpriteFrame(battleSprites[1], l, (i1 - 40) + k, 48, 48, j, 0);
    }

    /**
     * Two-option menu for unit j. Select runs unitScript.ExecuteFrame(option + 1), and the menu
     * closes on a non-zero result or once the unit becomes inactive. It returns that result, or 0
     * on cancel.
     */
    public int runUnitMenu(int j, int k)
    {
        resetKeyInput();
        boolean flag = false;
        // l is the menu's x origin and i1 lifts the two 18-pixel icons 20 pixels above the bottom;
        // the caption of the highlighted option is drawn above its icon.
        int l = 42;
        int i1 = -20;
        int j1 = 0;
        int k1 = 0;
        boolean flag1 = false;
        do
        {
            if(flag1)
                break;
            drawMap();
            for(int l1 = 0; l1 < 2; l1++)
            {
                int i2 = 4 + l1 * 20 + l;
                drawSpriteFrame(menuIcons, i2, SCR_H - 18 + i1, 18, 18, l1, 0);
                if(l1 == j1)
                {
                    drawCursor(4 + i2, (SCR_H - 20) + i1, 1);
                    graphics.setColor(0xffffff);
                    drawOutlinedText(TextResources.viewCommands[l1], i2 - 2, (SCR_H - 18 - 16) + i1, 0xff0000, 0xffffff);
                }
            }

            drawSoftKeyLeft("\u9009\u62e9", 0xffff00);
            drawSoftKeyRight("\u8fd4\u56de", 0xffff00);
            refreshAndWait(frameSleep);
            if(!flag)
            {
                // the unit's script is loaded once, after the first frame is shown
                flag = true;
                // The tile sheet is dropped while the script loads and reloaded right after,
                // keeping peak memory down.
                tileSheet = null;
                loadEventScript(k);
                tileSheet = spriteResources[3].getFrameImage(7);
            }
            if(consumeCancel())
                flag1 = true;
            else
            if(lKey)
            {
                lKey = false;
                j1--;
                if(j1 < 0)
                    j1 = 1;
            } else
            if(rKey)
            {
                rKey = false;
                j1++;
                if(j1 >= 2)
                    j1 = 0;
            } else
            if(consumeSelect(true))
            {
                // Options 0 and 1 run entries 1 and 2 of the unit's script; a non-zero result
                // closes the menu and is returned to runField, where 1 ends the field, 5 resumes
                // the bank script and 7 shows defeat.
                k1 = unitScript.ExecuteFrame(j1 + 1);
                if(k1 != 0)
                    flag1 = true;
                if(actorActive[j] == 0)
                    flag1 = true;
            }
        } while(true);
        return k1;
    }

    /**
     * Draws the status page once into the buffer; showStatus only repaints afterwards, so nothing
     * changes while the page is shown. Labels go at x 8 and 60, values at 38 and 90, the level
     * shown 1-based, and the result is always 0.
     */
    public int drawStatusScreen()
    {
        int j = 0;
        drawPanel(0, 0, SCR_W, SCR_H);
        drawSoftKeyLeft("\u7269\u54c1", 0);
        drawSoftKeyRight("\u8fd4\u56de", 0);
        int k = 6;
        graphics.drawString(TextResources.statusLabels[0], 8, k, 20);
        k += 16;
        graphics.setColor(0, 0, 0);
        graphics.drawString(TextResources.statusLabels[1], 8, k, 20);
        graphics.drawString(TextResources.statusLabels[2], 60, k, 20);
        k += 14;
        graphics.drawString(TextResources.statusLabels[3], 8, k, 20);
        graphics.drawString(TextResources.statusLabels[4], 60, k, 20);
        k += 14;
        graphics.drawString(TextResources.statusLabels[5], 8, k, 20);
        graphics.drawString(TextResources.statusLabels[6], 60, k, 20);
        k += 14;
        graphics.drawString(TextResources.statusLabels[7], 8, k, 20);
        graphics.drawString(TextResources.statusLabels[8], 60, k, 20);
        k += 14;
        int l = gameVars[VAR_LEVEL];
        if(l <= 18)
            graphics.drawString(TextResources.statusLabels[9], 8, k, 20);
        k = 24;
        graphics.setColor(0xff0000);
        graphics.drawString(Integer.toString(gameVars[VAR_HP]), 38, k, 20);
        graphics.drawString(Integer.toString(gameVars[VAR_ATK]), 90, k, 20);
        k += 14;
        graphics.drawString(Integer.toString(gameVars[VAR_LEVEL] + 1), 38, k, 20);
        graphics.drawString(Integer.toString(gameVars[VAR_EXP]), 90, k, 20);
        k += 14;
        graphics.drawString(Integer.toString(gameVars[VAR_HP_MAX]), 38, k, 20);
        graphics.drawString(Integer.toString(gameVars[VAR_ATK_MAX]), 90, k, 20);
        k += 14;
        int i1 = stats[l][2];
        int j1 = stats[l][3];
        graphics.drawString(Integer.toString(i1), 38, k, 20);
        graphics.drawString(Integer.toString(j1), 90, k, 20);
        k += 14;
        // The experience still needed, threshold minus current, shows only for levels 0..18, since
        // level 19 has no next level.
        if(l <= 18)
        {
            int k1 = stats[l][4];
            graphics.drawString(Integer.toString(k1 - gameVars[VAR_EXP]), 90, k, 20);
        }
        return j;
    }

    /**
     * Alternates between the status page and item use: confirm opens useItems and returns to a
     * freshly drawn status page, and cancel leaves. In MODE_LEFT confirm is the left soft key and
     * cancel the right.
     */
    public void showStatus()
    {
        byte byte0 = 0;
        boolean flag = false;
        boolean flag1 = false;
        do
        {
            if(flag1)
                break;
            if(byte0 == 0)
            {
                drawStatusScreen();
                flag = false;
                do
                {
                    if(flag)
                        break;
                    refreshAndWait(frameSleep);
                    if(consumeCancel())
                    {
                        flag = true;
                        flag1 = true;
                    }
                    if(consumeConfirm())
                    {
                        flag = true;
                        byte0 = 1;
                    }
                } while(true);
            } else
            {
                useItems();
                byte0 = 0;
            }
        } while(true);
    }

    /**
     * The main map loop: each frame draws the map, soft key labels and the chapter banner while it
     * lasts, then handles the left soft key (field menu), right soft key (status), a direction
     * (one step) or fire (talk to the unit ahead). j holds the last script result: 5 keeps the
     * bank script resuming each frame until it returns something else, 7 shows defeat and 1 ends
     * the loop.
     */
    public void runField()
    {
        menuIcons = spriteResources[3].getFrameImage(9);
        int j = 0;
        boolean flag = false;
        do
        {
            if(flag)
                break;
            playerMoved = false;
            // A pending 5 survives into the next frame so the resumed script is not cut off; any
            // other result is cleared.
            if(j != 5)
                j = 0;
            drawMap();
            graphics.setColor(0xffff00);
            graphics.drawString("\u83dc\u5355", 1, SCR_H - 1, 36);
            graphics.drawString("\u72b6\u6001", SCR_W - 1, SCR_H - 1, 40);
            if(showMessage)
                drawMessage();
            refreshAndWait(frameSleep);
            if(leftSoftKey)
            {
                leftSoftKey = false;
                // Field menu result 1 ends the loop, while loading a game returns 2 and play goes
                // on with the loaded state.
                if(runFieldMenu() == 1)
                    flag = true;
            } else
            if(rightSoftKey)
            {
                rightSoftKey = false;
                showStatus();
            } else
            if(uKey && action == 1)
            {
                // Directions act only while action is 1, so a held key steps every frame until
                // endAction stops it.
                advanceKeyState();
                playerMoved = true;
                stepPlayer(4);
            } else
            if(dKey && action == 1)
            {
                advanceKeyState();
                playerMoved = true;
                stepPlayer(1);
            } else
            if(lKey && action == 1)
            {
                advanceKeyState();
                playerMoved = true;
                stepPlayer(2);
            } else
            if(rKey && action == 1)
            {
                advanceKeyState();
                playerMoved = true;
                stepPlayer(3);
            } else
            if(cKey)
            {
                cKey = false;
                int i = findUnitAt();
                if(i > 0)
                {
                    // Only units whose actorType is above zero can be talked to; the type is the
                    // script id runUnitMenu loads, and the unit's level goes to gameVars[8] for
                    // that script.
                    byte byte0 = actorType[i];
                    if(byte0 > 0)
                    {
                        gameVars[8] = actorLevel[i];
                        j = runUnitMenu(i, byte0);
                    }
                }
            }
            // a step onto a trigger tile runs its map event
            if(playerMoved && j != 5)
            {
                // playerMoved is set even when the step was blocked, so pushing against a wall
                // while standing on a trigger runs it again. The trigger number, the low four bits
                // of the collision byte, is the bank entry run.
                int k = actorX[0];
                int l = actorY[0];
                byte byte1 = collisionMap[l][k];
                if((byte1 & 0x10) != 0)
                    j = bank.ExecuteFrame(byte1 & 0xf);
            }
            if(j == 5)
                j = bank.resumeScript();
            if(j == 7)
            {
                showDefeat();
                flag = true;
            } else
            if(j == 1)
                flag = true;
        } while(true);
        // Leaving the field releases the menu icons, the tile sheet and every unit image.
        menuIcons = null;
        unloadMapAssets();
    }

    public void showDefeat()
    {
        showScrollingText(0, "\u7531\u4e8e\u6218\u6597\u4e2d\u4e0d\u654c\u5bf9\u624b\uff0c\u8eab\u906d\u91cd\u521b\uff0c\u6e38\u620f\u5931\u8d25\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f\u3002");
    }

    /**
     * Fills the rectangle and draws a double border, the outer on its edge and the inner two
     * pixels in; l and i1 are reduced by one so the lines end on the rectangle's last pixel.
     */
    public void drawPanel(int j, int k, int l, int i1)
    {
        graphics.setColor(0xffcc88);
        graphics.fillRect(j, k, l, i1);
        graphics.setColor(0xc65a00);
        l--;
        i1--;
        graphics.drawLine(j, k, j + l, k);
        graphics.drawLine(j + 2, k + 2, (j + l) - 2, k + 2);
        graphics.drawLine(j, k + i1, j + l, k + i1);
        graphics.drawLine(j + 2, (k + i1) - 2, (j + l) - 2, (k + i1) - 2);
        graphics.drawLine(j, k, j, k + i1);
        graphics.drawLine(j + 2, k + 2, j + 2, (k + i1) - 2);
        graphics.drawLine(j + l, k, j + l, k + i1);
        graphics.drawLine((j + l) - 2, k + 2, (j + l) - 2, (k + i1) - 2);
    }

    /**
     * The old sheet is released and the collector run before the new sheet loads, so both are not
     * held at once; unitImages is replaced by 32 empty slots.
     */
    public void loadMapAssets()
    {
        tileSheet = null;
        System.gc();
        tileSheet = spriteResources[3].getFrameImage(7);
        unitImages = new Image[32];
    }

    /**
     * After this unitImages is null, so setUnit, loadUnitImage and clearUnits need loadMapAssets,
     * through resetUnits, before being used again.
     */
    public void unloadMapAssets()
    {
        tileSheet = null;
        for(int j = 0; j < 32; j++)
            unitImages[j] = null;

        unitImages = null;
        System.gc();
    }

    /**
     * Menu over TextResources.menuItems: 0 saves and shows a result message for 10 frames, 1
     * reloads the saved game and returns 2, 2 shows help and returns 0, and 3 returns 1 to end the
     * field. The right soft key returns 0, and up and down wrap over the items.
     */
    public int runFieldMenu()
    {
        int j = -1;
        int k = 0xeaa11e;
        int l = 0;
        int i1 = 0;
        int j1 = 0;
        boolean flag = false;
        do
        {
            if(flag)
                break;
            drawPanel(0, 0, SCR_W, SCR_H);
            for(int k1 = 0; k1 < TextResources.menuItems.length; k1++)
            {
                if(k1 == j1)
                    menuColor = 0xff0000;
                else
                    menuColor = 0;
                graphics.setColor(menuColor);
                graphics.drawString(TextResources.menuItems[k1], 42, 30 + k1 * 18, 20);
            }

            drawSoftKeyLeft("\u9009\u62e9", 0);
            drawSoftKeyRight("\u8fd4\u56de", 0);
            drawCursor(30, 32 + j1 * 18, 3);
            // j indexes saveMessages, 0 after a successful save and 1 after a failure, and l
            // counts its frames.
            if(j != -1)
            {
                graphics.setColor(0x663300);
                graphics.drawString(TextResources.saveMessages[j], 22, 12, 20);
                l++;
                if(l >= 10)
                {
                    l = 0;
                    j = -1;
                }
            }
            refreshAndWait(frameSleep);
            if(leftSoftKey || cKey)
            {
                cKey = false;
                leftSoftKey = false;
                switch(j1)
                {
                case 3:
                    flag = true;
                    i1 = 1;
                    break;

                case 0:
                    if(saveGame())
                        j = 0;
                    else
                        j = 1;
                    l = 0;
                    break;

                case 1:
                    // resetUnits must run first, because it allocates unitImages and empties the
                    // inventory that loadGame appends to.
                    resetUnits();
                    loadOrNewGame();
                    flag = true;
                    i1 = 2;
                    break;

                case 2:
                    showHelp();
                    flag = true;
                    break;
                }
            } else
            if(rightSoftKey)
            {
                rightSoftKey = false;
                flag = true;
            } else
            if(uKey)
            {
                uKey = false;
                j1--;
                if(j1 < 0)
                    j1 = TextResources.menuItems.length - 1;
            } else
            if(dKey)
            {
                dKey = false;
                j1++;
                if(j1 >= TextResources.menuItems.length)
                    j1 = 0;
            }
        } while(true);
        return i1;
    }

    /**
     * Returns true after a saved game is restored and the images of its active units reloaded;
     * with no save it starts a new game through initGame and returns false.
     */
    public boolean loadOrNewGame()
    {
        boolean flag = loadGame();
        if(!flag)
        {
            initGame();
            return false;
        }
        for(int i = 0; i < 10; i++)
            if(actorActive[i] == 1)
                loadUnitImage(i);

        return flag;
    }

    public void exitGame()
    {
        game.exitGame();
    }

    public void runGame()
    {
        // Resource 0 is loaded first because both pngPrefix and the global script come from its
        // extra data.
        spriteResources[0].loadResource();
        // The first 19 bytes of resource 0's extra data fill pngPrefix, which xorBuffer copies over
        // the start of a buffer.
        System.arraycopy(spriteResources[0].extraData, 0, pngPrefix, 0, 19);
        // Global entry 0 runs before the other banks are loaded; frame 0 of resource 3 then
        // becomes the talk script and frame 8 the code script that paint and the key handlers run.
        runGlobalScript(0);
        byte abyte0[] = spriteResources[3].readFrame(0, 0);
        talk.reset();
        talk.load(abyte0, 0, abyte0.length);
        abyte0 = null;
        abyte0 = spriteResources[3].readFrame(8, 0);
        code.reset();
        code.load(abyte0, 0, abyte0.length);
        abyte0 = null;
        int i = 0;
        // The startup loop runs talk frame 0 about every 50 ms with a repaint in between, and ends
        // the game when it returns non-zero.
        while(i == 0) 
        {
            i = talk.ExecuteFrame(0);
            repaint();
            serviceRepaints();
            try
            {
                Thread.sleep(50L);
            }
            catch(InterruptedException e) { }
        }
    }

    /**
     * Returns the result of bank.start for global entry j.
     */
    public int runGlobalScript(int j)
    {
        // The start and length passed to bank.start come from entries 2 and 3 of
        // spriteResources[0]'s offsets and sizes tables.
        int k = BJGame.combineBytes(spriteResources[0].offsets[2], spriteResources[0].offsets[3]);
        int l = BJGame.combineBytes(spriteResources[0].sizes[2], spriteResources[0].sizes[3]);
        return bank.start(spriteResources[0].extraData, k, l, j);
    }

    /**
     * Polls every 100 ms while the canvas is paused, then sleeps l ms; interruptions are ignored,
     * so the call always lasts at least l ms.
     */
    public void sleepUntilActive(long l)
    {
        for(; !active; )
            try
            {
                Thread.sleep(100L);
            }
            catch(InterruptedException e) { }

        try
        {
            Thread.sleep(l);
        }
        catch(InterruptedException e) { }
    }

    /**
     * Draws cell (i1, j1) of a sprite strip into a cell-sized clip at (width, k): width is the x
     * position, height the cell width and l the cell height. For 48-pixel cells, cell 1 is drawn
     * with the image shifted 48 pixels left. The clip is reset to the full screen afterwards.
     */
    public void drawSpriteFrame(Image image, int width, int k, int height, int l, int i1, 
            int j1)
    {
        graphics.setClip(width, k, height, l);
        graphics.drawImage(image, width - height * i1, k - l * j1, 20);
        graphics.setClip(0, 0, SCR_W, SCR_H);
    }

    /**
     * Little-endian, lowest byte first, matching bytesToInt: 10000 is written as 0x10, 0x27, 0x00,
     * 0x00.
     */
    public void writeInt(byte abyte0[], int j, int k)
    {
        abyte0[j] = (byte)(k & 0xff);
        abyte0[j + 1] = (byte)(k >> 8 & 0xff);
        abyte0[j + 2] = (byte)(k >> 16 & 0xff);
        abyte0[j + 3] = (byte)(k >> 24);
    }

    /**
     * Builds one record: bytes 0..5 hold 0, chapter, viewX, viewY, bHard and 0; the ten units take
     * 12 bytes each at 6..125; the 256 gameVars take four bytes each at 126..1149; and each
     * inventory id takes one byte from 1150. Returns false if the store cannot be opened or
     * written.
     */
    public boolean saveGame()
    {
        int j = 126;
        // header and units, 256 variables of four bytes, then the inventory ids
        byte abyte0[] = new byte[1024 + j + inventory.size()];
        int k = 0;
        abyte0[k + 0] = 0;
        abyte0[k + 1] = chapter;
        abyte0[k + 2] = viewX;
        abyte0[k + 3] = viewY;
        abyte0[k + 4] = bHard;
        abyte0[k + 5] = 0;
        k += 6;
        for(int i1 = 0; i1 < 10; i1++)
        {
            abyte0[k + 0] = actorActive[i1];
            abyte0[k + 1] = actorX[i1];
            abyte0[k + 2] = actorY[i1];
            abyte0[k + 3] = actorSize[i1];
            abyte0[k + 4] = actorHeight[i1];
            abyte0[k + 5] = actorDir[i1];
            abyte0[k + 6] = actorImageCount[i1];
            abyte0[k + 7] = actorImageFrame[i1];
            abyte0[k + 8] = actorStepDir[i1];
            abyte0[k + 9] = actorType[i1];
            abyte0[k + 10] = actorImage[i1];
            abyte0[k + 11] = actorLevel[i1];
            k += 12;
        }

        for(int i = 0; i < 256; i++)
            writeInt(abyte0, j + i * 4, gameVars[i]);

        // After the unit loop k is 126, so adding 1024 puts the inventory right after the
        // variables at 1150.
        k = k + 1024;
        for(int j1 = 0; j1 < inventory.size(); j1++)
            abyte0[k + j1] = (byte)((Integer)inventory.elementAt(j1)).intValue();

        boolean flag = true;
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("gamedb", true);
            try
            {
                // Record 1 is overwritten when it exists; setRecord throws
                // InvalidRecordIDException when it does not, and addRecord then creates it, and in
                // an empty store the first record id is 1.
                recordstore.setRecord(1, abyte0, 0, abyte0.length);
            }
            catch(InvalidRecordIDException e1)
            {
                try
                {
                    recordstore.addRecord(abyte0, 0, abyte0.length);
                }
                catch(Exception e2)
                {
                    flag = false;
                }
            }
            catch(Exception e1)
            {
                flag = false;
            }
            recordstore.closeRecordStore();
            recordstore = null;
        }
        catch(Exception e)
        {
            flag = false;
            BJGame.debugPrint("savegame err");
        }
        abyte0 = null;
        return flag;
    }

    /**
     * Reads record 1 back in the layout saveGame writes; with no store or record, or any other
     * error while reading, it returns false before changing any state. The inventory is appended
     * to, so resetUnits must have emptied it.
     */
    public boolean loadGame()
    {
        int i = 1024 + 126;
        byte abyte0[] = null;
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore("gamedb", true);
            abyte0 = recordstore.getRecord(1);
            recordstore.closeRecordStore();
            recordstore = null;
        }
        catch(Exception e1)
        {
            try
            {
                recordstore.closeRecordStore();
            }
            catch(Exception e2) { }
            return false;
        }
        chapter = abyte0[1];
        viewX = abyte0[2];
        viewY = abyte0[3];
        bHard = abyte0[4];
        // loadChapter loads the maps and event script of the restored chapter number and clamps
        // the restored view to the map before the units are restored.
        loadChapter();
        int l = 6;
        for(int i1 = 0; i1 < 10; i1++)
        {
            actorActive[i1] = abyte0[l + 0];
            actorX[i1] = abyte0[l + 1];
            actorY[i1] = abyte0[l + 2];
            actorSize[i1] = abyte0[l + 3];
            actorHeight[i1] = abyte0[l + 4];
            actorDir[i1] = abyte0[l + 5];
            actorImageCount[i1] = abyte0[l + 6];
            actorImageFrame[i1] = abyte0[l + 7];
            actorStepDir[i1] = abyte0[l + 8];
            actorType[i1] = abyte0[l + 9];
            actorImage[i1] = abyte0[l + 10];
            actorLevel[i1] = abyte0[l + 11];
            l += 12;
        }

        // Variables start at offset 126, right after the ten 12-byte unit records.
        for(int j1 = 0; j1 < 256; j1++)
            gameVars[j1] = bytesToInt(abyte0[l + j1 * 4], abyte0[l + j1 * 4 + 1], abyte0[l + j1 * 4 + 2], abyte0[l + j1 * 4 + 3]);

        l = l + 1024;
        // The inventory is whatever follows the fixed 1150 bytes, one unsigned id per byte.
        int k1 = abyte0.length - i;
        for(int l1 = 0; l1 < k1; l1++)
        {
            byte byte0 = abyte0[l + l1];
            inventory.addElement(new Integer(byte0 & 0xff));
        }

        abyte0 = null;
        // loadChapter turned the chapter banner on; it is turned off so a loaded game starts
        // without it.
        showMessage = false;
        return true;
    }

    /**
     * Reads a width and height, two bytes each joined by BJGame.combineBytes, then height rows of
     * width bytes into collisionMap, and returns the bytes used, 4 + width * height; a 20 by 16
     * map uses 324. Both sizes must fit the 24 by 24 arrays.
     */
    public int readCollisionMap(byte abyte0[], int j)
    {
        int k = j;
        mapWidth = (short)BJGame.combineBytes(abyte0[k], abyte0[k + 1]);
        k += 2;
        mapHeight = (short)BJGame.combineBytes(abyte0[k], abyte0[k + 1]);
        k += 2;
        int l = mapWidth * mapHeight;
        for(int i1 = 0; i1 < mapHeight; i1++)
        {
            System.arraycopy(abyte0, k, collisionMap[i1], 0, mapWidth);
            k += mapWidth;
        }

        return 4 + l;
    }

    /**
     * Reads one header and then two layers of width * height bytes back to back, the tile layer
     * into tileMap and the overlay layer into overlayMap, copying each row from the same offset
     * within its layer. A 20 by 16 map uses 4 + 320 + 320 = 644 bytes.
     */
    public int readTileMaps(byte abyte0[], int j)
    {
        int k = j;
        mapWidth = (short)BJGame.combineBytes(abyte0[k], abyte0[k + 1]);
        k += 2;
        mapHeight = (short)BJGame.combineBytes(abyte0[k], abyte0[k + 1]);
        k += 2;
        int l = mapWidth * mapHeight;
        for(int i1 = 0; i1 < mapHeight; i1++)
        {
            System.arraycopy(abyte0, k, tileMap[i1], 0, mapWidth);
            System.arraycopy(abyte0, k + l, overlayMap[i1], 0, mapWidth);
            k += mapWidth;
        }

        return 4 + l + l;
    }

    /**
     * Replaces the bank's script with k bytes of abyte0 starting at j.
     */
    public void startScript(byte abyte0[], int j, int k)
    {
        bank.reset();
        bank.load(abyte0, j, k);
    }

    /**
     * Lowers the overlay alpha through 15, 11, 7, 3 and 0, one repaint each, so the screen ends
     * uncovered; j == 1 first draws the map into the buffer. paintEnabled lets drawPixelRows draw
     * only while the fade runs.
     */
    public void fadeOut(int j)
    {
        if(j == 1)
            drawMap();
        int k = 15;
        paintEnabled = 1;
        boolean flag = false;
        do
        {
            if(flag)
                break;
            if(k <= 0)
            {
                k = 0;
                flag = true;
            }
            fillRowPixels(fadeColor, k);
            refreshAndWait(1);
            k -= 4;
        } while(true);
        paintEnabled = 0;
    }

    /**
     * Raises the overlay alpha through 0, 4, 8, 12 and 15, one repaint each, so the screen ends
     * covered by colour fadeColor.
     */
    public void fadeIn(int j)
    {
        if(j == 1)
            drawMap();
        int k = 0;
        paintEnabled = 1;
        boolean flag = false;
        do
        {
            if(flag)
                break;
            if(k >= 15)
            {
                k = 15;
                flag = true;
            }
            fillRowPixels(fadeColor, k);
            refreshAndWait(1);
            k += 4;
        } while(true);
        paintEnabled = 0;
    }

    /**
     * Loads the chapter from resource 4, three frames per chapter starting at (chapter - 1) * 3,
     * so chapter 2 reads frames 3, 4 and 5. The joined bytes hold the tile maps, then the
     * collision map, then the event script in all remaining bytes, which goes into bank.
     */
    public void loadChapter()
    {
        tileSheet = null;
        gameVars[9] = chapter;
        int j = (chapter - 1) * 3;
        byte abyte0[] = spriteResources[4].readFrames(j, 3, 0);
        int k = abyte0.length;
        int l = readTileMaps(abyte0, 0);
        int i = readCollisionMap(abyte0, l);
        startScript(abyte0, l + i, k - l - i);
        // The view is clamped so the 8 by 8 window stays inside the map: with mapWidth 20 a viewX
        // of 15 becomes 12.
        if(viewX + SCR_MAX_W >= mapWidth)
            viewX = (byte)(mapWidth - SCR_MAX_W);
        if(viewY + SCR_MAX_H >= mapHeight)
            viewY = (byte)(mapHeight - SCR_MAX_H);
        // The chapter banner in strings[9] is shown again, for 20 frames counted by drawMessage.
        messageTimer = 0;
        showMessage = true;
        tileSheet = spriteResources[3].getFrameImage(7);
        resetKeyInput();
        abyte0 = null;
        System.gc();
    }

    public void loadPanelImage(int j)
    {
        // xorKey is set from gameVars[100] before frame 1 of resource 3 is loaded as the panel
        // image drawn behind boxes.
        xorKey = (byte)gameVars[100];
        panelImage = spriteResources[3].getFrameImage(1);
    }

    /**
     * Reloads the image for unit j into slot actorImage[j]. That slot must be 0..31 and unitImages
     * allocated.
     */
    public void loadUnitImage(int j)
    {
        if(j >= 10)
            return;
        byte byte0 = actorImage[j];
        if(unitImages[byte0] != null)
        {
            // The old image is released and the collector run before reloading, so two copies are
            // not held at once.
            unitImages[byte0] = null;
            System.gc();
        }
        unitImages[byte0] = spriteResources[1].getFrameImage(byte0);
    }

    /**
     * Script ids are 1-based. When no data comes back, unitScript keeps its previous script.
     */
    public void loadEventScript(int j)
    {
        byte abyte0[] = spriteResources[5].readFrame(j - 1, 0);
        if(abyte0 == null)
            return;
        int k = abyte0.length;
        unitScript.reset();
        unitScript.load(abyte0, 0, k);
        abyte0 = null;
    }

    /**
     * Sets unit j's image slot k, frame count l, and width i1 and height j1 in pixels, loading
     * frame k of resource 1 only when that slot is empty, so units with the same k share one
     * Image. Slots of 10 or more are ignored.
     */
    public void setUnit(int j, int k, int l, int i1, int j1)
    {
        if(j >= 10)
            return;
        if(unitImages[k] != null)
        {
            actorImageCount[j] = (byte)l;
            actorImage[j] = (byte)k;
            actorSize[j] = (byte)i1;
            actorHeight[j] = (byte)j1;
        } else
        {
            unitImages[k] = spriteResources[1].getFrameImage(k);
            actorImage[j] = (byte)k;
            actorImageCount[j] = (byte)l;
            actorSize[j] = (byte)i1;
            actorHeight[j] = (byte)j1;
        }
    }

    /**
     * The high nibble of k becomes the active flag and the low nibble the level, and the unit
     * faces down: k = 0x13 gives active 1 and level 3. drawUnits shows only active value 1, while
     * canMove and findUnitAt treat any non-zero value as present.
     */
    public void spawnUnit(int j, int k)
    {
        if(j >= 10)
        {
            return;
        } else
        {
            actorActive[j] = (byte)((k & 0xf0) >> 4);
            actorLevel[j] = (byte)(k & 0xf);
            actorDir[j] = 1;
            return;
        }
    }

    /**
     * Sets the facing, which also picks the drawn cell dir - 1 in drawUnits.
     */
    public void setUnitFrame(int j, int k)
    {
        if(j >= 10)
        {
            return;
        } else
        {
            actorDir[j] = (byte)k;
            return;
        }
    }

    public void setUnitKind(int j, int k)
    {
        if(j >= 10)
        {
            return;
        } else
        {
            // The kind is the script id runField passes to runUnitMenu; zero or below makes the
            // unit impossible to talk to.
            actorType[j] = (byte)k;
            return;
        }
    }

    public void setUnitPosition(int j, int k, int l)
    {
        if(j >= 10)
        {
            return;
        } else
        {
            // Positions are in tiles and stored as bytes.
            actorX[j] = (byte)k;
            actorY[j] = (byte)l;
            return;
        }
    }

    /**
     * Clears every unit slot except the player's and releases every unit image except slot 0.
     */
    public void clearUnits(int j)
    {
        for(int i = 1; i < 10; i++)
        {
            actorActive[i] = 0;
            actorType[i] = -1;
            actorImage[i] = -1;
            actorStepDir[i] = 0;
            actorImageFrame[i] = 0;
        }

        for(int k = 1; k < 32; k++)
            if(unitImages[k] != null)
                unitImages[k] = null;

        System.gc();
    }

    public void setCollision(int j, int k, int l)
    {
        // Only upper bounds are checked; j is the column and k the row.
        if(k < mapHeight && j < mapWidth)
            collisionMap[k][j] = (byte)l;
    }

    public void setViewPosition(int j, int k)
    {
        // No clamping here, so the caller must keep the view inside the map for drawMapLayer.
        viewX = (byte)j;
        viewY = (byte)k;
    }

    /**
     * Scrolls the view one tile per frame, first across to column j and then to row k, redrawing
     * each step. Each axis stops at the map edge, leaving the view short of the target.
     */
    public void scrollTo(int j, int k)
    {
        boolean flag = false;
        do
        {
            if(flag)
                break;
            if(j < viewX)
            {
                if(viewX <= 0)
                    break;
                viewX--;
                drawMap();
                refreshAndWait(frameSleep);
            }
            if(j > viewX)
            {
                if(viewX + SCR_MAX_W >= mapWidth)
                    break;
                viewX++;
                drawMap();
                refreshAndWait(frameSleep);
            }
            if(j == viewX)
                flag = true;
        } while(true);
        flag = false;
        do
        {
            if(flag)
                break;
            if(k < viewY)
            {
                if(viewY <= 0)
                    break;
                viewY--;
                drawMap();
                refreshAndWait(frameSleep);
            }
            if(k > viewY)
            {
                if(viewY + SCR_MAX_H >= mapHeight)
                    break;
                viewY++;
                drawMap();
                refreshAndWait(frameSleep);
            }
            if(k == viewY)
                flag = true;
        } while(true);
    }

    /**
     * Walks toward column k, row l, first along rows and then along columns, one tile per frame.
     * Each step goes through stepPlayer, so it moves actor 0 and scrolls the view, while actorX[j]
     * and actorY[j] are only read for the target test. A blocked straight step is replaced by a
     * sidestep, trying the last side that worked first (left then right for rows, up then down for
     * columns), and the walk stops when all three are blocked.
     */
    public void walkUnitTo(int j, int k, int l)
    {
        int i1 = 2;
        boolean flag = false;
        do
        {
            if(flag)
                break;
            int k1 = actorY[j];
            if(k1 > l)
            {
                int j1 = stepPlayer(4);
                if(j1 == 0)
                    if(i1 == 2)
                    {
                        j1 = stepPlayer(2);
                        if(j1 == 0)
                        {
                            j1 = stepPlayer(3);
                            if(j1 == 0)
                                return;
                            i1 = 3;
                        }
                    } else
                    if(i1 == 3)
                    {
                        j1 = stepPlayer(3);
                        if(j1 == 0)
                        {
                            j1 = stepPlayer(2);
                            if(j1 == 0)
                                return;
                            i1 = 2;
                        }
                    }
                drawMap();
                refreshAndWait(frameSleep);
            } else
            if(k1 < l)
            {
                int k2 = stepPlayer(1);
                if(k2 == 0)
                    if(i1 == 2)
                    {
                        k2 = stepPlayer(2);
                        if(k2 == 0)
                        {
                            k2 = stepPlayer(3);
                            if(k2 == 0)
                                return;
                            i1 = 3;
                        }
                    } else
                    if(i1 == 3)
                    {
                        k2 = stepPlayer(3);
                        if(k2 == 0)
                        {
                            k2 = stepPlayer(2);
                            if(k2 == 0)
                                return;
                            i1 = 2;
                        }
                    }
                drawMap();
                refreshAndWait(frameSleep);
            } else
            {
                flag = true;
            }
        } while(true);
        int l1 = 4;
        boolean flag2 = false;
        do
        {
            if(flag2)
                break;
            int i2 = actorX[j];
            if(i2 > k)
            {
                int l2 = stepPlayer(2);
                if(l2 == 0)
                    if(l1 == 4)
                    {
                        l2 = stepPlayer(4);
                        if(l2 == 0)
                        {
                            l2 = stepPlayer(1);
                            if(l2 == 0)
                                return;
                            l1 = 1;
                        }
                    } else
                    if(l1 == 1)
                    {
                        l2 = stepPlayer(1);
                        if(l2 == 0)
                        {
                            l2 = stepPlayer(4);
                            if(l2 == 0)
                                return;
                            l1 = 4;
                        }
                    }
                drawMap();
                refreshAndWait(frameSleep);
            } else
            if(i2 < k)
            {
                int i3 = stepPlayer(3);
                if(i3 == 0)
                    if(l1 == 4)
                    {
                        i3 = stepPlayer(4);
                        if(i3 == 0)
                        {
                            i3 = stepPlayer(1);
                            if(i3 == 0)
                                return;
                            l1 = 1;
                        }
                    } else
                    if(l1 == 1)
                    {
                        i3 = stepPlayer(1);
                        if(i3 == 0)
                        {
                            i3 = stepPlayer(4);
                            if(i3 == 0)
                                return;
                            l1 = 4;
                        }
                    }
                drawMap();
                refreshAndWait(frameSleep);
            } else
            {
                flag2 = true;
            }
        } while(true);
    }

    public void onLeave(int j)
    {
    }

    public void onBattleStart()
    {
    }

    public void onTurnEnd(int j, int k)
    {
    }

    public void onEventText(int j, int k, String s)
    {
    }

    /**
     * j must not exceed the 19 prefix bytes or the buffer length.
     */
    public void xorBuffer(byte abyte0[], int j)
    {
        // the first j bytes are replaced by the key data, the rest are XORed
        if(j > 0)
            System.arraycopy(pngPrefix, 0, abyte0, 0, j);
        // XOR with the same byte twice restores a value, so the tail can be converted both ways
        // with the same xorKey.
        for(int k = j; k < abyte0.length; k++)
            abyte0[k] ^= xorKey;

    }

    /**
     * The operator byte is an ASCII character: '>' 62, '<' 60, '=' 61 and '!' 33 for not equal. It
     * returns 0 when gameVars[j] compared with word0 holds and -2 otherwise, an unknown operator
     * included; gameVars[j] 5 with '<' and 7 returns 0.
     */
    public short compareVar(int j, byte byte0, short word0)
    {
        int i = -2;
        if(byte0 == 62)
        {
            if(gameVars[j] > word0)
                i = 0;
        } else
        if(byte0 == 60)
        {
            if(gameVars[j] < word0)
                i = 0;
        } else
        if(byte0 == 61)
        {
            if(gameVars[j] == word0)
                i = 0;
        } else
        if(byte0 == 33 && gameVars[j] != word0)
            i = 0;
        return (short)i;
    }

    /**
     * j == 0 refills HP and ATK to the current level's maxima; any other j does nothing.
     */
    public void resetStatsOnLevel(int j, int k)
    {
        if(j == 0)
        {
            int i = gameVars[VAR_LEVEL];
            gameVars[VAR_HP] = stats[i][0];
            gameVars[VAR_ATK] = stats[i][1];
        }
    }

    /**
     * MODE_RIGHT swaps the soft key sides. Any other mode draws nothing.
     */
    public void drawSoftKeyLeft(String s, int j)
    {
        graphics.setColor(j);
        if(softKeyMode == MODE_LEFT)
            graphics.drawString(s, 3, SCR_H - 3, 36);
        else
        if(softKeyMode == MODE_RIGHT)
            graphics.drawString(s, SCR_W - 3, SCR_H - 3, 40);
    }

    public void drawSoftKeyRight(String s, int j)
    {
        graphics.setColor(j);
        if(softKeyMode == MODE_LEFT)
            graphics.drawString(s, SCR_W - 3, SCR_H - 3, 40);
        else
        if(softKeyMode == MODE_RIGHT)
            graphics.drawString(s, 3, SCR_H - 3, 36);
    }

    /**
     * Returns true and clears the flag when select was pressed: fire in either mode or, with flag
     * set, the soft key on the select side, left in MODE_LEFT and right in MODE_RIGHT. MODE_NONE
     * never selects.
     */
    public boolean consumeSelect(boolean flag)
    {
        if(softKeyMode == MODE_LEFT)
        {
            if(cKey)
            {
                cKey = false;
                return true;
            }
            if(flag && leftSoftKey)
            {
                leftSoftKey = false;
                return true;
            }
        } else
        if(softKeyMode == MODE_RIGHT)
        {
            if(cKey)
            {
                cKey = false;
                return true;
            }
            if(flag && rightSoftKey)
            {
                rightSoftKey = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Both soft key modes confirm with the left soft key.
     */
    public boolean consumeConfirm()
    {
        if(softKeyMode == MODE_LEFT)
        {
            if(leftSoftKey)
            {
                leftSoftKey = false;
                return true;
            }
        } else
        if(softKeyMode == MODE_RIGHT && leftSoftKey)
        {
            leftSoftKey = false;
            return true;
        }
        return false;
    }

    /**
     * Cancel uses the right soft key in MODE_LEFT and the left one in MODE_RIGHT.
     */
    public boolean consumeCancel()
    {
        if(softKeyMode == MODE_LEFT)
        {
            if(rightSoftKey)
            {
                rightSoftKey = false;
                return true;
            }
        } else
        if(softKeyMode == MODE_RIGHT && leftSoftKey)
        {
            leftSoftKey = false;
            return true;
        }
        return false;
    }

    public int getSaveState()
    {
        return 0;
    }

    /**
     * The panel image is drawn twice, 30 pixels apart, then a grey and a white rectangle frame the
     * top 64 rows.
     */
    public void drawFrameBorder(int j)
    {
        if(panelImage != null)
        {
            graphics.drawImage(panelImage, 2, 2, 20);
            graphics.drawImage(panelImage, 2, 32, 20);
        }
        graphics.setColor(120, 120, 120);
        graphics.drawRect(0, 0, SCR_W - 1, 63);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(1, 1, SCR_W - 3, 61);
    }

    public void drawInfoBox(int j)
    {
        // The box starts j + 2 pixels down; for 64 that is y 66, where drawMessageSpeaker and
        // drawItemDescription start their text.
        drawDialogBox(2, j + 2, SCR_W - 4, j - 4, 6);
    }

    public void drawMessageSpeaker(int j, int k)
    {
        String s = (String)menuPanels[j].messageSpeakers.elementAt(k);
        int i1 = s.length();
        if(i1 == 0)
            return;
        int ai[] = new int[10];
        ai[0] = 0;
        ai[1] = 0;
        ai[2] = 0;
        ai[3] = 0;
        ai[4] = 0;
        ai[5] = 0;
        ai[6] = 0;
        ai[7] = 0;
        ai[8] = 0;
        ai[9] = 0;
        int k1 = 0;
        for(int l = 0; l < i1; l++)
            if(l >= 10 * (k1 + 1))
                ai[k1++] = l;

        int i2 = 66;
        graphics.setColor(0xffffff);
        if(k1 == 0)
            graphics.drawSubstring(s, 0, i1, 4, i2, 20);
        else
            graphics.drawSubstring(s, 0, ai[0], 4, i2, 20);
        if(k1 == 1)
        {
            i2 += 14;
            graphics.drawSubstring(s, ai[0], i1 - ai[0], 4, i2, 20);
        } else
        if(k1 == 2)
        {
            if(ai[0] > 0 && ai[0] < i1)
            {
                i2 += 14;
                graphics.drawSubstring(s, ai[0], ai[1] - ai[0], 4, i2, 20);
            }
            if(ai[1] > 0 && ai[1] < i1)
            {
                i2 += 14;
                graphics.drawSubstring(s, ai[1], i1 - ai[1], 4, i2, 20);
            }
        }
    }

    /**
     * Same wrapping as drawMessageSpeaker, applied to the item's description in itemTable[j][1].
     */
    public void drawItemDescription(int j)
    {
        String s = itemTable[j][1];
        int k = s.length();
        if(k == 0)
            return;
        int ai[] = new int[10];
        ai[0] = 0;
        ai[1] = 0;
        ai[2] = 0;
        ai[3] = 0;
        ai[4] = 0;
        ai[5] = 0;
        ai[6] = 0;
        ai[7] = 0;
        ai[8] = 0;
        ai[9] = 0;
        int j1 = 0;
        for(int l = 0; l < k; l++)
            if(l >= 10 * (j1 + 1))
                ai[j1++] = l;

        int l1 = 66;
        graphics.setColor(0xffffff);
        if(j1 == 0)
            graphics.drawSubstring(s, 0, k, 4, l1, 20);
        else
            graphics.drawSubstring(s, 0, ai[0], 4, l1, 20);
        if(j1 == 1)
        {
            l1 += 14;
            graphics.drawSubstring(s, ai[0], k - ai[0], 4, l1, 20);
        } else
        if(j1 == 2)
        {
            if(ai[0] > 0 && ai[0] < k)
            {
                l1 += 14;
                graphics.drawSubstring(s, ai[0], ai[1] - ai[0], 4, l1, 20);
            }
            if(ai[1] > 0 && ai[1] < k)
            {
                l1 += 14;
                graphics.drawSubstring(s, ai[1], k - ai[1], 4, l1, 20);
            }
        }
    }

    /**
     * Draws the panel image twice, 30 pixels apart, and grey-and-white corner marks from (j - 2, k
     * - 2), 63 pixels apart vertically and SCR_W - 1 across.
     */
    public void drawDialogBox(int j, int k, int l, int i1, int j1)
    {
        if(panelImage != null)
        {
            graphics.drawImage(panelImage, j, k, 20);
            graphics.drawImage(panelImage, j, k + 30, 20);
        }
        drawCornerMarker(j - 2, k - 2, 0);
        drawCornerMarker((j - 2 + SCR_W) - 1, k - 2, 1);
        drawCornerMarker(j - 2, (k - 2) + 63, 2);
        drawCornerMarker((j - 2 + SCR_W) - 1, (k - 2) + 63, 3);
    }

    /**
     * Draws an L-shaped corner mark with 7-pixel arms, grey outside and white one pixel inside; l
     * picks 0 top-left, 1 top-right, 2 bottom-left or 3 bottom-right, and other values draw
     * nothing.
     */
    public void drawCornerMarker(int j, int k, int l)
    {
        switch(l)
        {
        case 0:
            graphics.setColor(120, 120, 120);
            graphics.drawLine(j, k, j + 7, k);
            graphics.drawLine(j, k, j, k + 7);
            graphics.setColor(255, 255, 255);
            graphics.drawLine(j + 1, k + 1, j + 7, k + 1);
            graphics.drawLine(j + 1, k + 1, j + 1, k + 7);
            break;

        case 1:
            graphics.setColor(120, 120, 120);
            graphics.drawLine(j, k, j - 7, k);
            graphics.drawLine(j, k, j, k + 7);
            graphics.setColor(255, 255, 255);
            graphics.drawLine(j - 1, k + 1, j - 7, k + 1);
            graphics.drawLine(j - 1, k + 1, j - 1, k + 7);
            break;

        case 2:
            graphics.setColor(120, 120, 120);
            graphics.drawLine(j, k, j + 7, k);
            graphics.drawLine(j, k, j, k - 7);
            graphics.setColor(255, 255, 255);
            graphics.drawLine(j + 1, k - 1, j + 7, k - 1);
            graphics.drawLine(j + 1, k - 1, j + 1, k - 7);
            break;

        case 3:
            graphics.setColor(120, 120, 120);
            graphics.drawLine(j, k, j - 7, k);
            graphics.drawLine(j, k, j, k - 7);
            graphics.setColor(255, 255, 255);
            graphics.drawLine(j - 1, k - 1, j - 7, k - 1);
            graphics.drawLine(j - 1, k - 1, j - 1, k - 7);
            break;
        }
    }

    public void refreshPanel(int j)
    {
    }

    /**
     * Shows the chapter banner in strings[9] at the top as up to two ten-character lines for 20
     * frames counted by messageTimer, after which runField stops calling it. Empty text, or text
     * of 20 characters or more, draws nothing and does not advance the timer. For 15 characters ai
     * is 0, 10, 15 and the lines are 0-9 and 10-14.
     */
    public void drawMessage()
    {
        if(strings[9] == null)
            return;
        String s = strings[9];
        int k = s.length();
        int ai[] = new int[3];
        ai[0] = 0;
        ai[1] = k;
        ai[2] = k;
        int i1 = 10;
        if(k == 0 || k >= i1 * 2)
            return;
        int j1 = 1;
        for(int k1 = 0; k1 < k; k1++)
            if(k1 >= i1 * j1)
                ai[j1++] = k1;

        if(panelImage != null)
            graphics.drawImage(panelImage, 2, 2, 20);
        int l1 = 4;
        for(int l = 0; l < j1; l += 2)
        {
            graphics.setColor(0xffffff);
            graphics.drawSubstring(s, ai[l], ai[l + 1] - ai[l], 4, l1, 20);
            if(ai[l + 1] < k)
                graphics.drawSubstring(s, ai[l + 1], ai[l + 2] - ai[l + 1], 4, l1 + 14, 20);
        }

        messageTimer++;
        if(messageTimer >= 20)
            showMessage = false;
    }

    /**
     * Repeats the item picker until back is pressed, which runInventory reports as 255. A usable
     * item, with column 2 of itemEffects zero, loses one count and has its HP and ATK gains
     * announced and added, each capped at the current level's maxima; any other item is kept and a
     * no-effect message shown.
     */
    public void useItems()
    {
        boolean flag = false;
        do
        {
            if(flag)
                break;
            runInventory(0, "\u4f7f\u7528\u7269\u54c1", 0);
            int j = gameVars[0];
            if(gameVars[0] == 255)
            {
                flag = true;
                break;
            }
            if(itemEffects[j][2] == 0)
            {
                addItem(j, 0);
                if(itemEffects[j][0] > 0)
                {
                    StringBuffer stringbuffer = new StringBuffer("\u751f\u547d\u589e\u52a0\uff1a");
                    stringbuffer.append(itemEffects[j][0]);
                    showScrollingText(0, stringbuffer.toString());
                }
                if(itemEffects[j][1] > 0)
                {
                    StringBuffer stringbuffer1 = new StringBuffer("\u4f53\u529b\u589e\u52a0\uff1a");
                    stringbuffer1.append(itemEffects[j][1]);
                    showScrollingText(0, stringbuffer1.toString());
                }
                int k = gameVars[VAR_LEVEL];
                gameVars[VAR_HP] += itemEffects[j][0];
                gameVars[VAR_ATK] += itemEffects[j][1];
                if(gameVars[VAR_HP] >= stats[k][0])
                    gameVars[VAR_HP] = stats[k][0];
                if(gameVars[VAR_ATK] >= stats[k][1])
                    gameVars[VAR_ATK] = stats[k][1];
                continue;
            }
            showScrollingText(0, "\u6ca1\u6709\u4efb\u4f55\u6548\u679c\uff01");
        } while(true);
    }

    public void unusedC(int j, int k, int l, int i1)
    {
    }

    /**
     * Column 0 is the name shown in lists and messages, column 1 the description that
     * drawItemDescription wraps.
     */
    public void setItemInfo(int j, String s, String s1)
    {
        itemTable[j][0] = s;
        itemTable[j][1] = s1;
    }

    /**
     * The option text and its speaker line are added together, keeping both vectors the same
     * length for showChoice.
     */
    public void addMessage(int j, String s, String s1)
    {
        if(j < 0 || j >= 4)
        {
            return;
        } else
        {
            menuPanels[j].messageTexts.addElement(s);
            menuPanels[j].messageSpeakers.addElement(s1);
            return;
        }
    }

    public void clearMessages(int j)
    {
        if(j < 0 || j >= 4)
        {
            return;
        } else
        {
            menuPanels[j].reset();
            return;
        }
    }

    /**
     * The chosen index, or 255 on cancel, is written to gameVars[j], so the panel index is also
     * the result slot. An index outside 0..3 returns 0 and writes nothing.
     */
    public int runMessageBox(int j, String s)
    {
        if(j < 0 || j >= 4)
            return 0;
        else
            return menuPanels[j].showChoice(j, s);
    }

    /**
     * Counts live in gameVars[20 + id] and the inventory holds each id once. k == 0 takes one away
     * and drops the id when the count reaches 0; any other k adds one and announces it, adding a
     * new id with count 1. Taking an id not held does nothing; with two of item 3, gameVars[23]
     * goes 2, 1, 0 and the id is then removed.
     */
    public void addItem(int j, int k)
    {
        for(int i = 0; i < inventory.size(); i++)
            if(((Integer)inventory.elementAt(i)).intValue() == j)
            {
                if(k == 0)
                {
                    gameVars[20 + j]--;
                    if(gameVars[20 + j] <= 0)
                    {
                        gameVars[20 + j] = 0;
                        inventory.removeElementAt(i);
                    }
                } else
                {
                    gameVars[20 + j]++;
                    StringBuffer stringbuffer = new StringBuffer("\u5F97\u5230\u7269\u54C1:");
                    stringbuffer.append(itemTable[j][0]);
                    showScrollingText(2, stringbuffer.toString());
                }
                return;
            }

        if(k == 0)
        {
            return;
        } else
        {
            inventory.addElement(new Integer(j));
            gameVars[20 + j] = 1;
            StringBuffer stringbuffer1 = new StringBuffer("\u5F97\u5230\u7269\u54C1:");
            stringbuffer1.append(itemTable[j][0]);
            showScrollingText(2, stringbuffer1.toString());
            return;
        }
    }

    /**
     * At most four items show. itemIdx is the selected row and itemTop the first item shown. With k
     * == 0, select closes and stores the chosen item id in gameVars[j], and back stores 255. Other
     * k values only allow back and store nothing.
     */
    public int runInventory(int j, String s, int k)
    {
        int l = 1;
        itemIdx = 0;
        itemTop = 0;
        // i1 and j1 are the up and down arrow bounces: a key sets them to -4 or 4 and each frame
        // moves them 2 back toward 0.
        int i1 = 0;
        int j1 = 0;
        boolean flag = false;
        boolean flag1 = false;
        if(itemTop > 0)
            flag = true;
        if(itemTop + 4 < inventory.size())
            flag1 = true;
        boolean flag2 = false;
        do
        {
            if(flag2)
                break;
            graphics.setColor(0);
            graphics.fillRect(0, 0, SCR_W, SCR_H);
            drawFrameBorder(63);
            drawInfoBox(64);
            if(inventory.size() == 0)
            {
                graphics.setColor(0xffffff);
                graphics.drawString("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 4, 72, 20);
            }
            for(int l1 = 0; l1 < 4; l1++)
            {
                if(l1 + itemTop >= inventory.size())
                    break;
                int i2 = ((Integer)inventory.elementAt(l1 + itemTop)).intValue();
                int k2 = gameVars[20 + i2];
                if(l1 == itemIdx)
                {
                    drawCursor(8, 6 + 14 * l1, 3);
                    drawOutlinedText(itemTable[i2][0], 16, 4 + 14 * l1, 0xff0000, 0xffffff);
                    drawOutlinedText(Integer.toString(k2), 86, 4 + 14 * l1, 0xff0000, 0xffffff);
                    drawItemDescription(i2);
                } else
                {
                    graphics.setColor(0xffffff);
                    graphics.drawString(itemTable[i2][0], 16, 4 + 14 * l1, 20);
                    graphics.drawString(Integer.toString(k2), 86, 4 + 14 * l1, 20);
                }
            }

            graphics.setColor(0xffff00);
            if(k == 0)
            {
                graphics.drawString("\u4f7f\u7528", 4, SCR_H - 4, 36);
                graphics.drawString("\u8fd4\u56de", SCR_W - 4, SCR_H - 4, 40);
            } else
            {
                graphics.drawString("\u8fd4\u56de", SCR_W - 4, SCR_H - 4, 40);
            }
            if(inventory.size() > 4)
            {
                int j2 = 52;
                if(flag1)
                {
                    drawCursor(114, j2 + j1, 1);
                    j2 -= 10;
                }
                if(flag)
                    drawCursor(114, j2 + i1, 0);
            }
            refreshAndWait(frameSleep);
            if(i1 < 0)
                i1 += 2;
            if(j1 > 0)
                j1 -= 2;
            // Back sets the result to 0 and resets the scroll position for the next call.
            if(rightSoftKey)
            {
                rightSoftKey = false;
                l = 0;
                flag2 = true;
                itemIdx = 0;
                itemTop = 0;
            }
            if(cKey || leftSoftKey)
            {
                leftSoftKey = false;
                cKey = false;
                if(k == 0)
                    flag2 = true;
            } else
            if(uKey)
            {
                uKey = false;
                i1 = -4;
                itemIdx--;
                if(itemIdx < 0)
                {
                    itemIdx = 0;
                    if(itemTop > 0)
                        itemTop--;
                }
            } else
            if(dKey)
            {
                dKey = false;
                j1 = 4;
                // Moving below row 3 scrolls the list while more items follow; within the first
                // rows the selection stops at the last item.
                itemIdx++;
                if(itemIdx >= 4)
                {
                    itemIdx = 3;
                    if(itemTop + 4 < inventory.size())
                        itemTop++;
                } else
                if(itemIdx >= inventory.size() - 1)
                    itemIdx = inventory.size() - 1;
            }
            flag = false;
            flag1 = false;
            if(itemTop > 0)
                flag = true;
            if(itemTop + 4 < inventory.size())
                flag1 = true;
        } while(true);
        // With k == 0 the result goes to gameVars[j]: 255 for back or an empty list, otherwise the
        // id at itemTop + itemIdx.
        if(k == 0)
        {
            if(inventory.size() == 0)
                l = 0;
            if(l == 0)
            {
                gameVars[j] = 255;
            } else
            {
                Integer integer = (Integer)inventory.elementAt(itemIdx + itemTop);
                gameVars[j] = integer.intValue();
            }
        }
        return l;
    }

    /**
     * Debug switch; when true drawMapLayer marks trigger tiles with their numbers.
     */
    private static boolean showTriggers = false;
    private BJGame game;
    private volatile Thread thread;
    private volatile boolean active;
    private static Random random;
    /**
     * Milliseconds slept after each frame's repaint in every modal loop.
     */
    private static int frameSleep = 40;
    private static final int MODE_LEFT = 0;
    private static final int MODE_RIGHT = 1;
    private static final int MODE_NONE = 2;
    /**
     * Chooses which soft key selects and which cancels; the soft key draw and consume helpers read
     * it.
     */
    private static int softKeyMode = MODE_LEFT;
    public static int SCR_W = 128;
    public static int SCR_H = 128;
    /**
     * The view is 8 by 8 tiles of 16 pixels, filling the 128-pixel screen.
     */
    public static int SCR_MAX_W = 8;
    public static int SCR_MAX_H = 8;
    /**
     * How many tiles the player may stand from the view's edge before the view starts following.
     */
    public static int XMORE = 4;
    public static int YMORE = 4;
    public static int menuColor = 0;
    public static int MESSAGE_COLOR = 0xffffff;
    /**
     * Key flags set by handleKeyInput; each loop clears the flag it acts on, and resetKeyInput
     * clears them all.
     */
    public static boolean uKey = false;
    public static boolean dKey = false;
    public static boolean lKey = false;
    public static boolean rKey = false;
    public static boolean cKey = false;
    public static boolean leftSoftKey = false;
    public static boolean rightSoftKey = false;
    public StringBuffer sbBuffer = new StringBuffer("");
    /**
     * Filled once from resource 0 in runGame; xorBuffer copies its first bytes over the start of a
     * buffer.
     */
    private static byte pngPrefix[] = new byte[19];
    public String itemTable[][] = new String[32][2];
    /**
     * Per item: column 0 HP gain, 1 ATK gain, 2 non-zero for items useItems refuses to use.
     */
    public static int itemEffects[][] = new int[32][3];
    /**
     * Per level 0..19: column 0 HP cap, 1 ATK cap, 2 attack, 3 defence, 4 experience needed to
     * leave the level.
     */
    public static int stats[][] = new int[20][5];
    /**
     * Per monster: column 0 full HP, 1 attack, 2 defence, 3 battle sprite frame, 4 set to 1 to
     * make flight fail.
     */
    public static int monsterStats[][] = new int[32][5];
    /**
     * Slot 9 holds the chapter banner for drawMessage, and drawTitleScreen reads its caption from
     * the slot its caller passes.
     */
    public static String strings[] = new String[10];
    /**
     * Script-visible variables. Results of menus and fights are written to caller-chosen slots.
     * [8] gets the level of the unit being talked to, [9] mirrors chapter, [20 + id] counts item
     * id, [100] feeds xorKey, [101] is tested by runCommandMenu, and 200..205 hold the player
     * stats named by the VAR_ constants.
     */
    public static int gameVars[] = new int[256];
    public static byte chapter = 0;
    /**
     * 12-bit RGB colour that fadeIn and fadeOut spread over the screen; 0 is black and 4095 white.
     */
    private short fadeColor = 0;
    private byte paintEnabled = 0;
    private DirectGraphics direct;
    private Image image;
    private Graphics graphics;
    public Graphics screenGraphics = null;
    public int keyCode;
    public int gameAction;
    /**
     * 1 while a direction press may act; see advanceKeyState and endAction.
     */
    private int action = -1;
    /**
     * 0 none, 1 fresh press, 2 used once, 3 released before use.
     */
    private int keyState = 0;
    private int wait2 = 0;
    /**
     * Set from gameVars[100] by loadPanelImage and applied by xorBuffer.
     */
    private static byte xorKey = 0;
    public static SpriteResource spriteResources[] = new SpriteResource[6];
    public static Bank bank;
    public static Bank talk;
    public static Bank code;
    public static Bank unitScript;
    /**
     * Images are loaded when needed and set to null afterwards to save memory; unitImages is
     * allocated by loadMapAssets and freed by unloadMapAssets.
     */
    private static Image pictureImage;
    private static Image panelImage;
    private static Image menuIcons;
    private static Image tileSheet;
    private static Image unitImages[];
    private static Image commandIcons;
    private static Image battleBackground;
    private static Image battleSprites[] = new Image[2];
    private boolean playerMoved = false;
    private int messageTimer = 0;
    private boolean showMessage = false;
    /**
     * Top-left tile of the visible window, clamped by loadChapter and moved within the map by
     * stepPlayer and scrollTo.
     */
    public static byte viewX = 0;
    public static byte viewY = 0;
    public static short mapWidth;
    public static short mapHeight;
    public static byte tileMap[][] = new byte[24][24];
    public static byte overlayMap[][] = new byte[24][24];
    /**
     * Collision byte bits: 0x80 blocks movement, 0x60 chooses the overlay layer (0x40 under units,
     * 0x60 over them), and 0x10 marks a trigger whose number is the low four bits.
     */
    public static byte collisionMap[][] = new byte[24][24];
    /**
     * Highest active unit slot, set by drawUnits and used as the search limit of findUnitAt.
     */
    private static int lastUnit = 0;
    private static byte depthOrder[] = new byte[10];
    private static byte depthKey[] = new byte[10];
    /**
     * Ten unit slots in parallel arrays, slot 0 being the player; positions are tiles, size and
     * height pixels, actorImage a unitImages slot or -1, and actorDir 1 down, 2 left, 3 right, 4
     * up.
     */
    private static byte actorActive[] = new byte[10];
    private static byte actorX[] = new byte[10];
    private static byte actorY[] = new byte[10];
    private static byte actorSize[] = new byte[10];
    private static byte actorHeight[] = new byte[10];
    private static byte actorDir[] = new byte[10];
    private static byte actorImageCount[] = new byte[10];
    private static byte actorImageFrame[] = new byte[10];
    private static byte actorStepDir[] = new byte[10];
    private static byte actorType[] = new byte[10];
    private static byte actorImage[] = new byte[10];
    private static byte actorLevel[] = new byte[10];
    private static byte bHard = 1;
    /**
     * The monster being fought, set by fightMonster and read by the battle methods; resetUnits
     * sets it back to -1.
     */
    private static int battleMonsterId = -1;
    private static int monsterHp = 0;
    /**
     * battleCommand[0] carries the chosen battle command from runBattle to battleAction.
     */
    private static byte battleCommand[] = new byte[2];
    /**
     * Slots in gameVars that hold the player's stats.
     */
    private static int VAR_HP_MAX = 200;
    private static int VAR_ATK_MAX = 201;
    private static int VAR_HP = 202;
    private static int VAR_ATK = 203;
    private static int VAR_LEVEL = 204;
    private static int VAR_EXP = 205;
    /**
     * Selected row and first shown item of runInventory, reset at the start of each call.
     */
    public int itemIdx = 0;
    public int itemTop = 0;
    public int index = -1;
    public String sName = null;
    public String split[] = null;
    public int perform = 0;
    public String sResult = null;
    private static short line[] = null;
    public static int nonControlCount = 0;
    public static String xu[] = new String[10];
    /**
     * Item ids as Integer, each present at most once; the counts live in gameVars[20 + id].
     */
    public Vector inventory = new Vector();
    public MessageBox menuPanels[] = new MessageBox[4];

    /**
     * Choice list of messageTexts with a matching line from messageSpeakers shown below.
     * addMessage keeps both vectors the same length.
     */
    private class MessageBox
    {

        /**
         * Shows the panel's options four at a time over the map, the highlighted option's speaker
         * line below and the prompt s in the lower box. Select closes with the option's index and
         * cancel with 255, which also resets the position; either result goes to gameVars[j].
         * After a select the highlighted position carries over to the next call.
         */
        public int showChoice(int j, String s)
        {
            int k = 1;
            int l = 0;
            int i1 = 0;
            boolean flag = false;
            boolean flag1 = false;
            if(start > 0)
                flag = true;
            if(start + 4 < messageTexts.size())
                flag1 = true;
            boolean flag2 = false;
            do
            {
                if(flag2)
                    break;
                drawMap();
                drawFrameBorder(63);
                drawInfoBox(64);
                graphics.setColor(0xffffff);
                graphics.drawString(s, 4, 72, 20);
                for(int l1 = 0; l1 < 4; l1++)
                {
                    if(l1 + start >= messageTexts.size())
                        break;
                    String s1 = (String)messageTexts.elementAt(l1 + start);
                    if(l1 == messageIndex)
                    {
                        drawCursor(8, 6 + 14 * l1, 3);
                        drawOutlinedText(s1, 16, 4 + 14 * l1, 0xff0000, 0xffffff);
                    } else
                    {
                        graphics.setColor(0xffffff);
                        graphics.drawString(s1, 16, 4 + 14 * l1, 20);
                    }
                }

                drawMessageSpeaker(j, messageIndex + start);
                drawSoftKeyLeft("\u9009\u62e9", 0xffff00);
                drawSoftKeyRight("\u8fd4\u56de", 0xffff00);
                if(messageTexts.size() > 4)
                {
                    int i2 = 52;
                    if(flag1)
                    {
                        drawCursor(114, i2 + i1, 1);
                        i2 -= 10;
                    }
                    if(flag)
                        drawCursor(114, i2 + l, 0);
                }
                refreshAndWait(frameSleep);
                // Arrow bounce offsets move 2 back toward 0 each frame.
                if(l < 0)
                    l += 2;
                if(i1 > 0)
                    i1 -= 2;
                if(consumeCancel())
                {
                    k = 0;
                    flag2 = true;
                    messageIndex = 0;
                    start = 0;
                } else
                if(consumeSelect(true))
                {
                    flag2 = true;
                } else
                if(uKey)
                {
                    uKey = false;
                    l = -4;
                    messageIndex--;
                    if(messageIndex < 0)
                    {
                        messageIndex = 0;
                        if(start > 0)
                            start--;
                    }
                } else
                if(dKey)
                {
                    dKey = false;
                    i1 = 4;
                    messageIndex++;
                    if(messageIndex >= 4)
                    {
                        messageIndex = 3;
                        if(start + 4 < messageTexts.size())
                            start++;
                    } else
                    if(messageIndex >= messageTexts.size() - 1)
                        messageIndex = messageTexts.size() - 1;
                }
                flag = false;
                flag1 = false;
                if(start > 0)
                    flag = true;
                if(start + 4 < messageTexts.size())
                    flag1 = true;
            } while(true);
            if(k == 0)
                gameVars[j] = 255;
            else
                gameVars[j] = messageIndex + start;
            return k;
        }

        /**
         * Empties both vectors and resets the highlighted position and scroll start.
         */
        public void reset()
        {
            messageIndex = 0;
            start = 0;
            messageSelected = null;
            messageTexts.removeAllElements();
            messageSpeakers.removeAllElements();
        }

        public Vector messageTexts;
        public Vector messageSpeakers;
        public int messageIndex;
        public int start;
        public String messageSelected;

        /**
         * GameScreen's constructor creates four of these, one per panel index.
         */
        private MessageBox()
        {
            super();
            messageTexts = new Vector();
            messageSpeakers = new Vector();
            messageIndex = 0;
            start = 0;
            messageSelected = null;
            reset();
        }

    }

}
