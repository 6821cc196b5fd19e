/*
 * Runs a whole MIDP game on one canvas whose state sits entirely in static fields. A worker thread
 * runs run, which every 66 ms calls updateFrame and then repaints, and paint draws through
 * drawFrame only after an update has marked a frame ready. Both update and draw dispatch on screen
 * (0 game, 1 intro and asset loading, 2 title and menus, 3 exit) and then on subState within it. A
 * screen change requested through nextScreen takes effect at the start of the next update. Key
 * events store presses and held keys as bit masks, assets come from packed resources loaded one at
 * a time into a shared buffer, and progress and settings persist in two record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so all instances would share one game state. Runnable lets a thread drive
 * the frame loop in run.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * lastKey holds only the latest press and lasts one frame. A press waits in pressedKey until
     * the next frame starts, so a press made while a frame runs is not cleared unseen. heldKeys
     * tracks every key still down.
     */
    protected final void keyPressed(int keyCode)
    {
        int mask = keyToMask(keyCode);
        // heldKeys is written without the lock, and updatePlayerAngle reads it directly for
        // steering.
        heldKeys |= mask;
        // takePressedKey is a static synchronized method, so it holds this same class lock, and a
        // press cannot land between its read and its reset.
        synchronized(GameCanvas.class)
        {
            pressedKey = mask;
        }
    }

    protected final void keyReleased(int keyCode)
    {
        int mask = keyToMask(keyCode);
        // Only the held bit is cleared here. A press still waiting in pressedKey reaches the next
        // frame, so a tap shorter than a frame is not lost.
        heldKeys &= ~mask;
    }

    private static void clearLastKey()
    {
        lastKey = 0;
    }

    private static synchronized void takePressedKey()
    {
        if(pressedKey != 0)
            lastKey = pressedKey;
        // When no new press arrived, lastKey keeps the zero that clearLastKey left at the end of
        // the previous frame.
        pressedKey = 0;
    }

    /**
     * Maps each key code to its own bit: digits 0 to 9 to 1 through 512, star and pound to 1024
     * and 2048, codes -1 to -5 to 4096 through 65536, -6 to 131072 and -7 to 262144. Any other
     * code yields 0, which sets no bit. Callers test several keys at once with combined masks; for
     * example, 0x1004 = 4096 | 4 matches code -1 or KEY_NUM2.
     */
    private static int keyToMask(int keyCode)
    {
        if(keyCode == -1) return 4096;
        if(keyCode == -2) return 8192;
        if(keyCode == -3) return 16384;
        if(keyCode == -4) return 32768;
        if(keyCode == -5) return 65536;
        if(keyCode == KEY_NUM0) return 1;
        if(keyCode == KEY_NUM1) return 2;
        if(keyCode == KEY_NUM2) return 4;
        if(keyCode == KEY_NUM3) return 8;
        if(keyCode == KEY_NUM4) return 16;
        if(keyCode == KEY_NUM5) return 32;
        if(keyCode == KEY_NUM6) return 64;
        if(keyCode == KEY_NUM7) return 128;
        if(keyCode == KEY_NUM8) return 256;
        if(keyCode == KEY_NUM9) return 512;
        if(keyCode == -7) return 262144;
        if(keyCode == -6) return 131072;
        if(keyCode == KEY_STAR) return 1024;
        if(keyCode == KEY_POUND) return 2048;
        else return 0;
    }

    /**
     * Both arguments are indexes into texts, and -1 hides that label. updateGame and
     * handleMenuInput compare these fields to specific indexes to decide what a soft key does, so
     * the label doubles as the key's current meaning.
     */
    private static void setSoftKeys(int left, int right)
    {
        leftSoftKeyText = left;
        rightSoftKeyText = right;
    }

    private static void drawSoftKeys(Graphics g2)
    {
        // Labels are anchored by their bottom edge at y 319, in the lower corners of a 240 by 320
        // screen.
        if(leftSoftKeyText != -1)
            drawTextLines(g2, texts[leftSoftKeyText], 1, 319, Graphics.BOTTOM | Graphics.LEFT, 1);
        if(rightSoftKeyText != -1)
            drawTextLines(g2, texts[rightSoftKeyText], 239, 319, Graphics.BOTTOM | Graphics.RIGHT, 1);
    }

    private static int randomRange(int min, int max)
    {
        // The range is inclusive at both ends: randomRange(-6, 6) computes -6 + (|n| % 13), which
        // gives a value from -6 to 6.
        return min + Math.abs(random.nextInt()) % (max - min + 1);
    }

    static final int readInt(byte data[], int offset)
    {
        // Little-endian: the bytes 01 00 00 00 at offset give 1, and 00 01 00 00 give 256.
        return data[offset] & 0xff |
            (data[offset + 1] & 0xff) << 8 |
            (data[offset + 2] & 0xff) << 16 |
            (data[offset + 3] & 0xff) << 24;
    }

    static final short readShort(byte data[], int offset)
    {
        // Little-endian 16-bit value returned signed. Callers that need 0 to 65535 mask it with
        // 0xffff, as loadTexts does.
        return (short)(data[offset] & 0xff | (data[offset + 1] & 0xff) << 8);
    }

    private static void writeInt(int value, byte data[], int offset)
    {
        // Byte order matches readInt, which loadProgress uses to read back what saveProgress
        // writes.
        data[offset] = (byte)(value & 0xff);
        data[offset + 1] = (byte)(value >> 8 & 0xff);
        data[offset + 2] = (byte)(value >> 16 & 0xff);
        data[offset + 3] = (byte)(value >> 24 & 0xff);
    }

    private static void vibrate(int duration)
    {
        // Does nothing while the option is off, so callers need not check vibrateEnabled
        // themselves.
        if(vibrateEnabled)Display.getDisplay(midlet).vibrate(duration);
    }

    /**
     * id packs two numbers: the high byte picks the pack file "sNN" and the low byte picks the
     * entry in it. For example, id 0x0102 would load entry 2 of pack "s01".
     */
    private static void loadSprite(int id, int slot)
    {
        loadResource("s", id >> 8 & 0xff);
        SpriteSheet spritesheet = new SpriteSheet();
        spritesheet.load(resourceData, resourceOffsets[id & 0xff]);
        sprites[slot] = spritesheet;
    }

    /**
     * Reads entry index of pack "a" as a 2-byte count followed by count elements of 1, 2 or 4
     * bytes each, little-endian. Any other elementSize returns null. The result is a new array, so
     * it remains valid after unloadResource drops the pack.
     */
    private static Object readArrayData(int index, int elementSize)
    {
        loadResource("a", -1);
        int offset = resourceOffsets[index];
        short count = readShort(resourceData, offset);
        offset += 2;
        if(elementSize == 1)
        {
            byte bytes[] = new byte[count];
            System.arraycopy(resourceData, offset, bytes, 0, bytes.length);
            return bytes;
        }
        if(elementSize == 2)
        {
            short shorts[] = new short[count];
            for(int i = 0; i < count; i++)
            {
                shorts[i] = readShort(resourceData, offset);
                offset += 2;
            }

            return shorts;
        }
        if(elementSize == 4)
        {
            int ints[] = new int[count];
            for(int i = 0; i < count; i++)
            {
                ints[i] = readInt(resourceData, offset);
                offset += 4;
            }

            return ints;
        } else
        {
            return null;
        }
    }

    /**
     * Interpolates each channel linearly per row from fromColor at the top toward toColor. The
     * last row stops one step short of toColor: with height 100 and red going from 0 to 96, row 50
     * gets 50 * 96 / 100 = 48, and row 99 gets 95.
     */
    private static void fillGradientRect(Graphics g2, int x, int y, int width, int height, int fromColor, int toColor)
    {
        int fromRed = fromColor >> 16 & 0xff;
        int fromGreen = fromColor >> 8 & 0xff;
        int fromBlue = fromColor & 0xff;
        int toRed = toColor >> 16 & 0xff;
        int toGreen = toColor >> 8 & 0xff;
        int toBlue = toColor & 0xff;
        int right = x + width;
        int deltaRed = toRed - fromRed;
        int deltaGreen = toGreen - fromGreen;
        int deltaBlue = toBlue - fromBlue;
        for(int row = 0; row < height; row++)
        {
            // Multiplying before dividing keeps the per-row fraction exact to integer precision. A
            // negative delta fades down just as well.
            g2.setColor((fromRed + row * deltaRed / height) << 16 | (fromGreen + row * deltaGreen / height) << 8 | fromBlue + row * deltaBlue / height);
            // drawLine includes both end points, so each row spans x to x + width.
            g2.drawLine(x, y, right, y);
            y++;
        }

    }

    /**
     * The clip is held in one set of static fields, so saves do not nest. drawTextLines saves and
     * restores the clip around every line it draws.
     */
    private static void saveClip(Graphics g2)
    {
        savedClipX = g2.getClipX();
        savedClipY = g2.getClipY();
        savedClipWidth = g2.getClipWidth();
        savedClipHeight = g2.getClipHeight();
    }

    private static void restoreClip(Graphics g2)
    {
        g2.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * Uses the same id packing as loadSprite, for pack "mNN". Entry id runs from its offset to the
     * next one, so resourceOffsets[id + 1] must exist.
     */
    private static void loadMusic(int id, int slot)
    {
        loadResource("m", id >> 8 & 0xff);
        id &= 0xff;
        // ByteArrayInputStream reads the given array directly, so each stream keeps the pack's
        // byte array alive after unloadResource clears the field.
        musicStreams[slot] = new ByteArrayInputStream(resourceData, resourceOffsets[id], resourceOffsets[id + 1] - resourceOffsets[id]);
        // Format 0 makes playMusic create an "audio/midi" player.
        musicFormats[slot] = 0;
    }

    private static void stopMusic()
    {
        if(musicPlayer != null)
            try
            {
                musicPlayer.stop();
                musicPlayer.close();
                musicPlayer = null;
            }
            catch(Exception exception) { }
        // currentMusic is reset even when no player existed, so the next playMusic builds a new
        // player rather than restarting an old one.
        currentMusic = -1;
    }

    /**
     * Has three outcomes. It does nothing while music is off or when index is already playing. It
     * restarts the existing player when that player holds the same track but is stopped, as after
     * pauseMusic. Otherwise it closes the old player, rewinds the stream and builds a new player.
     * Any exception leaves the track unplayed, without an error.
     */
    private static void playMusic(int index, int loopCount)
    {
        try
        {
            if(!musicEnabled || isMusicPlaying(index))
                return;
            if(currentMusic == index && musicPlayer != null)
            {
                musicPlayer.start();
                return;
            }
            stopMusic();
            // A ByteArrayInputStream's mark starts at its offset, so reset rewinds to the start of
            // the track's slice. Without it, a replayed track would be read from where the last
            // player left off.
            musicStreams[index].reset();
            musicPlayer = Manager.createPlayer(musicStreams[index], musicFormats[index] == 0 ? "audio/midi" : "audio/x-wav");
            musicPlayer.realize();
            musicPlayer.prefetch();
            // Player.setLoopCount is rejected on a started player, so it comes before start. A
            // value of -1 loops forever, and 1 plays once.
            musicPlayer.setLoopCount(loopCount);
            musicPlayer.start();
            currentMusic = index;
        }
        catch(Exception exception)
        {
        }
    }

    private static void pauseMusic()
    {
        try
        {
            // Only a started player is stopped. The player object is kept, so resumeMusic can
            // start it again from where it stopped.
            if(isMusicPlaying(-1))
                musicPlayer.stop();
        }
        catch(Exception exception)
        {
        }
    }

    private static void resumeMusic()
    {
        try
        {
            // musicEnabled is not checked here. Turning music off already goes through stopMusic,
            // which drops the player.
            if(musicPlayer != null)
                musicPlayer.start();
        }
        catch(Exception exception)
        {
        }
    }

    private static boolean isMusicPlaying(int index)
    {
        // An index of -1 matches any track.
        return musicPlayer != null && musicPlayer.getState() == Player.STARTED && (index == -1 || index == currentMusic);
    }

    /**
     * Runs one tick of game logic. It takes the waiting key press first. While a closing
     * transition runs, only the transition advances and every screen stays frozen. Otherwise it
     * applies any pending screen change, updates the current screen, clears the press so it acts
     * on one frame only, advances an opening transition and counts the frame.
     */
    private static void updateFrame()
    {
        takePressedKey();
        // A screen change requested during a closing fade waits until the fade's 22 frames have
        // passed.
        if(transitionActive && transitionDirection > 0)
        {
            updateTransition();
            return;
        }
        if(screen != nextScreen)
            switchScreen();
        switch(screen)
        {
        case 0:
            updateGame();
            break;

        case 1:
            loadAssetsStep();
            break;

        case 2:
            updateSubState();
            break;

        default:
            break;
        }
        clearLastKey();
        updateTransition();
        // frameCounter restarts at 0 on each screen change. loadAssetsStep uses it as its step
        // number, and the game uses its low bits for blinking.
        frameCounter++;
    }

    /**
     * Mirrors updateFrame. During a closing fade only the bands are drawn. Otherwise the screen
     * draws first, then any opening fade, then the soft key labels last, so they stay on top.
     */
    private static void drawFrame(Graphics g2)
    {
        if(transitionActive && transitionDirection > 0)
        {
            drawTransition(g2);
            return;
        }
        switch(screen)
        {
        case 0:
            drawGame(g2);
            break;

        case 1:
            drawIntro(g2);
            break;

        case 2:
            drawSubState(g2);
            break;

        default:
            break;
        }
        drawTransition(g2);
        drawSoftKeys(g2);
    }

    /**
     * Takes effect at the next updateFrame through switchScreen, so the current frame finishes on
     * the old screen.
     */
    private static void requestScreen(int target)
    {
        nextScreen = target;
    }

    /**
     * Runs the cleanup of the screen being left, then the setup of the screen being entered.
     * Screen 1 needs no setup because loadAssetsStep starts its work from frameCounter 0, and
     * screen 3 ends the loop in run.
     */
    private static void switchScreen()
    {
        switch(screen)
        {
        case 0:
            releaseGameArrays();
            break;

        case 1:
            releaseIntroAssets();
            break;

        case 2:
            leaveTitle();
            break;

        default:
            break;
        }
        screen = nextScreen;
        frameCounter = 0;
        // Labels from the old screen are cleared. The setup code that follows may set new ones.
        setSoftKeys(-1, -1);
        switch(screen)
        {
        case 0:
            startGame();
            break;

        case 2:
            initTitle();
            break;

        case 3:
            running = false;
            break;

        default:
            break;
        }
        System.gc();
    }

    /**
     * Only the title screen runs a per-state init. On the game screen the new value simply
     * replaces subState, so callers prepare the game state themselves. initSubState runs before
     * the assignment, so during it subState still holds the old value.
     */
    private static void setSubState(int state)
    {
        switch(screen)
        {
        case 2:
            initSubState(state);
            break;

        default:
            break;
        }
        subState = state;
    }

    private static void requestExit()
    {
        // Screen 3 sets running to false in switchScreen, so run leaves its loop on the next pass.
        nextScreen = 3;
    }

    /**
     * Loads one pack into resourceData and resourceOffsets, replacing the previous one. Only one
     * pack is held at a time, so callers must finish reading entries before another load. A
     * non-negative index is appended as two digits: ("t", 0) opens "/t00" and ("m", 12) opens
     * "/m12". An index of -1 uses the name alone. Asking again for the loaded pack returns at
     * once, and any error is swallowed.
     */
    private static void loadResource(String name, int index)
    {
        try
        {
            if(index >= 0)
                name = new StringBuffer().append(name).append(index >= 10 ? "" : "0").append(index).toString();
            if(loadedResource != null && name.equals(loadedResource))
                return;
            // Clearing first means a failed load leaves the fields null rather than holding the
            // old pack.
            unloadResource();
            // Pack layout: total size, entry count, entry offsets, then the raw data
            InputStream in = "".getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
            // Each InputStream.read returns one byte, so four reads assemble a little-endian int.
            int totalSize = in.read() | in.read() << 8 | in.read() << 16 | in.read() << 24;
            int count = in.read() & 0xff;
            resourceOffsets = new int[count + 1];
            // Slot 0 is fixed at 0 and slot i receives the i-th stored offset, so entry k runs
            // from resourceOffsets[k] to resourceOffsets[k + 1], counted from the start of
            // resourceData.
            resourceOffsets[0] = 0;
            for(int i = 1; i <= count; i++)
            {
                resourceOffsets[i] = in.read() | in.read() << 8 | in.read() << 16 | in.read() << 24;
            }

            // The data length is totalSize minus the offset table (4 bytes per entry) and the
            // single count byte.
            resourceData = new byte[(totalSize - count * 4) - 1];
            in.read(resourceData, 0, resourceData.length);
            in.close();
            loadedResource = name;
        }
        catch(Exception exception)
        {
        }
    }

    /**
     * Clearing loadedResource forces the next loadResource to read from the jar again, even for
     * the same name.
     */
    private static void unloadResource()
    {
        loadedResource = null;
        resourceData = null;
        resourceOffsets = null;
        System.gc();
    }

    /**
     * Uses the same id packing as loadSprite, for pack "tNN". The entry holds a 2-byte count, then
     * count 4-byte byte lengths, then the UTF-8 strings back to back. The new table replaces texts
     * as a whole. If decoding fails partway, the strings not yet decoded stay null.
     */
    private static void loadTexts(int id)
    {
        loadResource("t", id >> 8 & 0xff);
        int offset = resourceOffsets[id & 0xff];
        int count = readShort(resourceData, offset) & 0xffff;
        offset += 2;
        String strings[] = new String[count];
        int lengths[] = new int[count + 1];
        for(int i = 0; i < count; i++)
        {
            lengths[i] = readInt(resourceData, offset);
            offset += 4;
        }

        try
        {
            for(int i = 0; i < count; i++)
            {
                strings[i] = new String(resourceData, offset, lengths[i], "UTF-8");
                offset += lengths[i];
            }

        }
        catch(Exception exception) { }
        texts = strings;
    }

    /**
     * Draws only characters start to end - 1 of s. The text page uses it to reveal texts[17] a few
     * characters per frame.
     */
    private static int drawTextRange(Graphics g2, String s, int x, int y, int start, int end, int color)
    {
        return drawTextLines(g2, s.substring(start, end), x, y, Graphics.TOP | Graphics.LEFT, color);
    }

    private static int drawText(Graphics g2, String s, int x, int y, int color)
    {
        return drawTextLines(g2, s, x, y, Graphics.TOP | Graphics.LEFT, color);
    }

    /**
     * Draws a string split at '\n', 18 px per line, with a 1 px shadow and the lower 9 px of each
     * line redrawn in a second colour. anchor uses the Graphics bits HCENTER, VCENTER, RIGHT and
     * BOTTOM, and anything else means left or top. textLineInfo has 45 slots, so at most 15
     * lines fit. Returns the line count.
     */
    private static int drawTextLines(Graphics g2, String s, int x, int y, int anchor, int color)
    {
        int lines = 1;
        int info = 0;
        int newline = -1;
        textLineInfo[0] = 0;
        // Each line takes three slots: start index, length and pixel width
        do
        {
            // For "ab\ncd", the loop finds the newline at 2 and stores length 2 and next start 3.
            // The tail step then gives the second line length 2, so textLineInfo holds 0, 2,
            // width, 3, 2, width.
            if((newline = s.indexOf('\n', newline + 1)) < 0)
                break;
            textLineInfo[info + 1] = newline - textLineInfo[info];
            textLineInfo[info + 2] = textFont.stringWidth(s.substring(textLineInfo[info], textLineInfo[info] + textLineInfo[info + 1]));
            textLineInfo[info + 3] = newline + 1;
            lines++;
            info += 3;
        } while(true);
        textLineInfo[info + 1] = s.length() - textLineInfo[info];
        textLineInfo[info + 2] = textFont.stringWidth(s.substring(textLineInfo[info], textLineInfo[info] + textLineInfo[info + 1]));
        // Vertical anchoring uses the whole block at 18 px per line: three lines are 54 px, so
        // VCENTER moves y up 27 and BOTTOM moves it up 54.
        int height = lines * 18;
        if((anchor & Graphics.VCENTER) != 0)
            y -= height >> 1;
        else
        if((anchor & Graphics.BOTTOM) != 0)
            y -= height;
        g2.setFont(textFont);
        int line = 0;
        for(int row = 0; row < lines; row++)
        {
            // Horizontal anchoring works per line from that line's own width. HCENTER shifts by
            // half and RIGHT by the full width, so lines of different length each line up on x.
            int shift = (anchor & Graphics.HCENTER) == 0 ? (anchor & Graphics.RIGHT) == 0 ? 0 : textLineInfo[line + 2] : textLineInfo[line + 2] >> 1;
            g2.setColor(0x404080);
            // The shadow is drawn 1 px right and 1 px down in a fixed colour, before the main pass
            // covers most of it.
            g2.drawString(s.substring(textLineInfo[line], textLineInfo[line] + textLineInfo[line + 1]), x - shift + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            g2.setColor(textColors[color]);
            g2.drawString(s.substring(textLineInfo[line], textLineInfo[line] + textLineInfo[line + 1]), x - shift, y, Graphics.TOP | Graphics.LEFT);
            saveClip(g2);
            // clipRect intersects with the current clip, which limits the third pass to rows y + 9
            // to y + 17. That pass paints the lower half of the glyphs in lowerHalfColors[color],
            // and restoreClip undoes it before the next line. color must index both colour arrays,
            // so it runs from 0 to 5.
            g2.clipRect(0, y + 9, 240, 9);
            g2.setColor(lowerHalfColors[color]);
            g2.drawString(s.substring(textLineInfo[line], textLineInfo[line] + textLineInfo[line + 1]), x - shift, y, Graphics.TOP | Graphics.LEFT);
            restoreClip(g2);
            line += 3;
            y += 18;
        }

        return lines;
    }

    /**
     * Copies items, so negating entries later never alters the static mainMenuItems or
     * optionsMenuItems. The cursor starts on entry 0, and spritePlayers[0] plays the animation
     * numbered by the cursor position, placed at the menu origin.
     */
    private static void showMenu(int menuId, int items[], int x, int y, int anchor)
    {
        menuAnchor = anchor;
        menuCursor = 0;
        menuItemCount = items.length;
        menuItems = new int[menuItemCount];
        System.arraycopy(items, 0, menuItems, 0, menuItemCount);
        disableMenuItem(6);
        spritePlayers[0].start(menuCursor, true);
        setMenuPosition(x, y);
    }

    private static void setMenuPosition(int x, int y)
    {
        menuX = x;
        menuY = y;
        spritePlayers[0].setPosition(x, y);
    }

    /**
     * An entry is disabled by negating its text index. drawMenu recovers the index with Math.abs
     * and draws it in style 2, and the cursor loops step over negative entries.
     */
    private static void disableMenuItem(int item)
    {
        for(int i = 0; i < menuItemCount; i++)
            if(menuItems[i] == item && menuItems[i] >= 0)
                menuItems[i] = -menuItems[i];

    }

    /**
     * Each branch tests a combined mask: 0x1004 is code -1 or KEY_NUM2, 0x2100 is code -2 or
     * KEY_NUM8, 0x4010 is code -3 or KEY_NUM4, 0x8040 is code -4 or KEY_NUM6, 0x10020 is code -5
     * or KEY_NUM5, and 0x20000 is code -6.
     */
    private static void handleMenuInput()
    {
        if((lastKey & 0x1004) != 0)
        {
            // The do-while always moves at least one step, wrapping from 0 to the last index, and
            // keeps going past disabled entries. At least one entry must stay enabled, or no
            // stopping point exists.
            do
            {
                menuCursor--;
                if(menuCursor < 0)
                    menuCursor = menuItemCount - 1;
            } while(menuItems[menuCursor] < 0);
            spritePlayers[0].start(menuCursor, true);
        }
        if((lastKey & 0x2100) != 0)
        {
            do
            {
                menuCursor++;
                if(menuCursor >= menuItemCount)
                    menuCursor = 0;
            } while(menuItems[menuCursor] < 0);
            spritePlayers[0].start(menuCursor, true);
        }
        // On the entry with text index 2, which initSubState sets when a save exists, the left and
        // right keys pick a start level in 0 to maxLevel with wraparound.
        if(menuItems[menuCursor] == 2)
        {
            if((lastKey & 0x4010) != 0)
            {
                level--;
                if(level < 0)
                    level = maxLevel;
            }
            if((lastKey & 0x8040) != 0)
            {
                level++;
                if(level > maxLevel)
                    level = 0;
            }
        }
        // Activates on the fire mask, or on the left soft key while its label is text 15, the
        // label both menus set.
        if((lastKey & 0x10020) != 0 || (lastKey & 0x20000) != 0 && leftSoftKeyText == 15)
            activateMenuItem();
        // Advances the cursor animation once per frame, whether or not the cursor moved.
        spritePlayers[0].advance();
    }

    private static void drawMenu(Graphics g2)
    {
        spritePlayers[0].draw(g2);
        for(int i = 0; i < menuItemCount; i++)
        {
            // Style 0 is a plain entry and 1 the cursor entry. Style 2 marks a disabled entry and
            // wins over the cursor.
            int style = 0;
            if(i == menuCursor)
                style = 1;
            if(menuItems[i] < 0)
                style = 2;
            // menuItemOffsets holds one x, y pair per position, and its four pairs limit a menu to
            // four entries.
            int dx = menuItemOffsets[i << 1];
            int dy = menuItemOffsets[(i << 1) + 1];
            int textIndex = Math.abs(menuItems[i]);
            drawTextLines(g2, texts[textIndex], menuX + dx, menuY + dy, menuAnchor, style);
            // Texts 10, 11 and 2 get a value column 48 px right of menuX: on or off for music and
            // vibration, and level + 1 out of maxLevel + 1 for the level entry.
            if(textIndex == 10)
                drawTextLines(g2, texts[musicEnabled ? 12 : 13], menuX + 48, menuY + dy, menuAnchor, style);
            if(textIndex == 11)
                drawTextLines(g2, texts[vibrateEnabled ? 12 : 13], menuX + 48, menuY + dy, menuAnchor, style);
            if(textIndex == 2)
                drawTextLines(g2, new StringBuffer().append(level + 1).append("/").append(maxLevel + 1).toString(), menuX + 48, menuY + dy, menuAnchor, style);
        }

    }

    private static void clearMenu()
    {
        // After this, handleMenuInput and drawMenu must not run until showMenu builds a new list.
        menuItems = null;
    }

    /**
     * Dispatches on the selected entry's text index. 1 and 2 start the game screen at the current
     * level, 3 opens the text page and 4 the options menu, and 5 exits. 10 and 11 toggle music and
     * vibration, and 14 saves settings and returns to the main menu. A disabled entry is negative
     * and does nothing.
     */
    private static void activateMenuItem()
    {
        int item;
        if((item = menuItems[menuCursor]) < 0)
            return;
        if(item == 1 || item == 2)
            requestScreen(0);
        if(item == 3)
            setSubState(3);
        if(item == 4)
            setSubState(2);
        if(item == 5)
            requestExit();
        if(item == 10)
            if(musicEnabled)
            {
                stopMusic();
                musicEnabled = false;
            } else
            {
                musicEnabled = true;
                // Turning music on starts track 0 looping forever.
                playMusic(0, -1);
            }
        if(item == 11)
        {
            vibrateEnabled = !vibrateEnabled;
            // vibrate checks the flag itself, so feedback comes only when vibration has just been
            // turned on.
            if(vibrateEnabled)
                vibrate(200);
        }
        if(item == 14)
        {
            saveSettings();
            setSubState(1);
        }
    }

    /**
     * Record 1 of store "GBDATA" holds 6 bytes: score as a little-endian int, then level and
     * maxLevel as unsigned bytes. Any failure, including a missing store, resets progress to zero,
     * writes it back and returns false. The result becomes saveLoaded, which offers the continue
     * entry.
     */
    private static boolean loadProgress()
    {
        try
        {
            // The false argument opens only an existing store, so a first run throws and takes the
            // reset path.
            RecordStore store = RecordStore.openRecordStore("GBDATA", false);
            byte record[] = store.getRecord(1);
            store.closeRecordStore();
            score = readInt(record, 0);
            level = record[4] & 0xff;
            maxLevel = record[5] & 0xff;
            return true;
        }
        catch(Exception exception)
        {
            resetProgress();
            return false;
        }
    }

    private static void saveProgress()
    {
        try
        {
            // level and maxLevel each fit in one byte, since the game flow keeps level below 13.
            byte record[] = new byte[6];
            writeInt(score, record, 0);
            record[4] = (byte)level;
            record[5] = (byte)maxLevel;
            RecordStore store = RecordStore.openRecordStore("GBDATA", true);
            // In a new store, addRecord creates the first record with ID 1. Later saves overwrite
            // record 1, which is the record loadProgress reads.
            if(store.getNumRecords() == 0)
                store.addRecord(record, 0, record.length);
            else
                store.setRecord(1, record, 0, record.length);
            store.closeRecordStore();
        }
        catch(Exception exception)
        {
        }
    }

    /**
     * Store "GBCFG" holds 2 bytes, where any nonzero byte means on. On failure both options
     * default to on, and nothing is written until saveSettings runs.
     */
    private static boolean loadSettings()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("GBCFG", false);
            byte record[] = store.getRecord(1);
            store.closeRecordStore();
            musicEnabled = record[0] != 0;
            vibrateEnabled = record[1] != 0;
            return true;
        }
        catch(Exception exception)
        {
            musicEnabled = true;
            vibrateEnabled = true;
            return false;
        }
    }

    private static void saveSettings()
    {
        try
        {
            byte record[] = new byte[2];
            record[0] = (byte)(musicEnabled ? 1 : 0);
            record[1] = (byte)(vibrateEnabled ? 1 : 0);
            RecordStore store = RecordStore.openRecordStore("GBCFG", true);
            if(store.getNumRecords() == 0)
                store.addRecord(record, 0, record.length);
            else
                store.setRecord(1, record, 0, record.length);
            store.closeRecordStore();
        }
        catch(Exception exception)
        {
        }
    }

    /**
     * Computes Euclidean distance in 10-bit fixed point. The squared distance is scaled by 10000
     * so the integer root carries two decimal digits, and the root is then shifted left 10 and
     * divided by 100. For a 3, 4 triangle, 25 * 10000 = 250000, whose root is 500, and (500 << 10)
     * / 100 = 5120, which is 5 << 10.
     */
    private static long distance(long x1, long y1, long x2, long y2)
    {
        long root = sqrt(((y2 - y1) * (y2 - y1) + (x2 - x1) * (x2 - x1)) * 10000L);
        return (root << 10) / 100L;
    }

    /**
     * Finds the integer square root by Newton's method, starting from value itself. It returns
     * when an estimate repeats, or when the next one fits worse than the current one. For 250000
     * the guesses fall 250000, 125000, 62501 and so on, roughly halving, until 500 maps back to
     * 500.
     */
    private static long sqrt(long value)
    {
        if(value == 0L)
            return 0L;
        long guess = value;
        do
        {
            long current = guess;
            long next = (value + current * current) / (current << 1);
            if(current == next || Math.abs(value - next * next) > Math.abs(value - current * current))
                return current;
            guess = next;
        } while(true);
    }

    /**
     * Recovers an angle in degrees. target is dy divided by length and scaled by 1024, and it is
     * compared against sinTable entries. The signs of dy and dx pick a 90-degree quadrant, with a
     * zero delta taking the first quadrant that matches.
     */
    private static int findAngle(int dy, int dx, int length)
    {
        int target = (dy << 10) / length;
        int bestDiff = Integer.MAX_VALUE;
        int from;
        int to;
        if(dy >= 0 && dx >= 0)
        {
            from = 0;
            to = 90;
        } else
        if(dy >= 0 && dx <= 0)
        {
            from = 90;
            to = 180;
        } else
        if(dy <= 0 && dx <= 0)
        {
            from = 180;
            to = 270;
        } else
        if(dy <= 0 && dx >= 0)
        {
            from = 270;
            to = 360;
        } else
        {
            return -1;
        }
        int angle;
        // The scan rises from the quadrant's first angle while the gap to target shrinks, and
        // returns the angle just before the gap grows.
        for(angle = from; angle <= to; angle++)
        {
            int value = sinTable[angle == 360 ? 0 : angle];
            int diff;
            if((diff = Math.abs(value - target)) > bestDiff)
                return angle - 1;
            bestDiff = diff;
        }

        // If the gap never grew, the closer of the two quadrant ends wins. 360 wraps to 0 so the
        // table index stays in range.
        angle = to % 360;
        if(Math.abs(sinTable[from] - target) > Math.abs(sinTable[angle] - target))
            return angle;
        else
            return from;
    }

    /**
     * An opening transition counts 22 down to 0, uncovering the screen. A closing one counts 0 up
     * to 22, covering it. Only a closing transition freezes updateFrame and drawFrame.
     */
    private static void startTransition(boolean opening)
    {
        if(opening)
        {
            transitionProgress = 22;
            transitionDirection = -1;
        } else
        {
            transitionProgress = 0;
            transitionDirection = 1;
        }
        transitionActive = true;
    }

    private static void updateTransition()
    {
        if(!transitionActive)
            return;
        // Called once per frame, so a transition lasts 22 frames, clamped and switched off at its
        // end.
        transitionProgress += transitionDirection;
        if(transitionDirection < 0 && transitionProgress <= 0)
        {
            transitionProgress = 0;
            transitionActive = false;
        }
        if(transitionDirection > 0 && transitionProgress >= 22)
        {
            transitionProgress = 22;
            transitionActive = false;
        }
    }

    /**
     * Draws sixteen bands of 20 px. Band n has height (progress - n) * 5, clamped to 0 to 20, so
     * bands fill from the top, each taking 4 frames, one frame apart. At progress 10, bands 0 to 6
     * are full, bands 7, 8 and 9 are 15, 10 and 5 px tall, and the rest are empty.
     */
    private static void drawTransition(Graphics g2)
    {
        if(!transitionActive)
            return;
        int band = 0;
        for(int y = 0; y < 320; y += 20)
        {
            int height = (transitionProgress - band) * 5;
            if(height > 20)
                height = 20;
            if(height > 0)
            {
                g2.setColor(0);
                g2.fillRect(0, y, 240, height);
            }
            band++;
        }

    }

    /**
     * Works on palettes in sheet.m_aColors. It copies palette source into palette to and selects
     * to for drawing, then stepMorph fades to toward palette from. Every palette must be at least
     * as long as palette 0.
     */
    private static void setupMorph(SpriteSheet sheet, int source, int from, int to, int step)
    {
        morphSprite = sheet;
        morphFrom = from;
        morphTo = to;
        morphStep = step;
        morphLength = sheet.m_aColors[0].length;
        System.arraycopy(sheet.m_aColors[source], 0, sheet.m_aColors[to], 0, morphLength);
        sheet.m_nColorPalette = to;
    }

    /**
     * Moves each ARGB channel of every differing entry toward its goal by up to morphStep, never
     * overshooting. It returns true only on a pass where nothing differed, so completion is
     * reported one call after the last change. With step 10, a red of 0 heading for 25 goes 10,
     * 20, 25.
     */
    private static boolean stepMorph()
    {
        int target[] = morphSprite.m_aColors[morphFrom];
        int current[] = morphSprite.m_aColors[morphTo];
        boolean done = true;
        for(int i = 0; i < morphLength; i++)
        {
            int goal;
            if((goal = target[i]) == current[i])
                continue;
            done = false;
            int goalAlpha = goal >> 24 & 0xff;
            int alpha = current[i] >> 24 & 0xff;
            if(alpha < goalAlpha)
            {
                if((alpha += morphStep) > goalAlpha)
                    alpha = goalAlpha;
            } else
            if(alpha > goalAlpha && (alpha -= morphStep) < goalAlpha)
                alpha = goalAlpha;
            int goalRed = goal >> 16 & 0xff;
            int red = current[i] >> 16 & 0xff;
            if(red < goalRed)
            {
                if((red += morphStep) > goalRed)
                    red = goalRed;
            } else
            if(red > goalRed && (red -= morphStep) < goalRed)
                red = goalRed;
            int goalGreen = goal >> 8 & 0xff;
            int green = current[i] >> 8 & 0xff;
            if(green < goalGreen)
            {
                if((green += morphStep) > goalGreen)
                    green = goalGreen;
            } else
            if(green > goalGreen && (green -= morphStep) < goalGreen)
                green = goalGreen;
            int goalBlue = goal & 0xff;
            int blue = current[i] & 0xff;
            if(blue < goalBlue)
            {
                if((blue += morphStep) > goalBlue)
                    blue = goalBlue;
            } else
            if(blue > goalBlue && (blue -= morphStep) < goalBlue)
                blue = goalBlue;
            current[i] = alpha << 24 | red << 16 | green << 8 | blue;
        }

        return done;
    }

    /**
     * Spreads startup over frames, one step per frameCounter value, while the intro pictures show.
     * Steps 0 and 1 cut three images from pack "o", which stays loaded between them. Step 2 loads
     * texts, 3 allocates containers, 4 to 7 read sprite sheets from pack "s00", 8 creates the
     * offscreen buffer, 9 loads trig tables, and 10 loads music and saved data. From step 11 on it
     * only waits until 6 s after step 0, then requests the title.
     */
    private static void loadAssetsStep()
    {
        switch(frameCounter)
        {
        case 0:
            loadResource("o", -1);
            logoImage = Image.createImage(resourceData, resourceOffsets[0], resourceOffsets[1] - resourceOffsets[0]);
            introImage = Image.createImage(resourceData, resourceOffsets[1], resourceOffsets[2] - resourceOffsets[1]);
            stateStartTime = System.currentTimeMillis();
            break;

        case 1:
            backgroundImage = Image.createImage(resourceData, resourceOffsets[2], resourceOffsets[3] - resourceOffsets[2]);
            unloadResource();
            break;

        case 2:
            loadTexts(0);
            unloadResource();
            break;

        case 3:
            sprites = new SpriteSheet[4];
            spritePlayers = new Animation[9];
            musicStreams = new ByteArrayInputStream[4];
            musicFormats = new byte[4];
            random = new Random(System.currentTimeMillis());
            break;

        case 4:
            loadSprite(0, 0);
            sprites[0].createImages(0, -1, -1);
            sprites[0].release();
            break;

        case 5:
            loadSprite(1, 1);
            // Sheet 1 keeps its palettes instead of getting images, because the title morphs its
            // palette while drawing.
            sprites[1].m_useImages = false;
            // Palette 1 becomes all-zero ARGB. The title's first setupMorph copies it in as the
            // starting palette for the fade.
            for(int i = 0; i < sprites[1].m_aColors[1].length; i++)
                sprites[1].m_aColors[1][i] = 0;

            break;

        case 6:
            loadSprite(2, 2);
            sprites[2].createImages(0, -1, -1);
            sprites[2].release();
            // Palette 0 images of sheet 2 serve as frames for targets, shots and the letter tiles
            // of drawImageText.
            frameImages = sprites[2].m_images[0];
            break;

        case 7:
            loadSprite(3, 3);
            sprites[3].createImages(0, -1, -1);
            sprites[3].release();
            unloadResource();
            // Sheet 3 feeds the menu cursor animation.
            spritePlayers[0] = new Animation(sprites[3]);
            break;

        case 8:
            offscreenImage = Image.createImage(240, 320);
            offscreenGraphics = offscreenImage.getGraphics();
            break;

        case 9:
            sinTable = (int[])readArrayData(0, 4);
            cosTable = (int[])readArrayData(1, 4);
            unloadResource();
            break;

        case 10:
            loadMusic(0, 0);
            loadMusic(1, 1);
            loadMusic(2, 2);
            loadMusic(3, 3);
            unloadResource();
            loadSettings();
            saveLoaded = loadProgress();
            break;

        default:
            if(System.currentTimeMillis() - stateStartTime > 6000L)
                requestScreen(2);
            break;
        }
    }

    /**
     * Shows introImage on white for the first 3 s, then logoImage on black until 6 s. The null
     * checks cover frames drawn before the images exist and after releaseIntroAssets.
     */
    private static void drawIntro(Graphics g2)
    {
        long now;
        if((now = System.currentTimeMillis()) - stateStartTime < 3000L)
        {
            if(introImage == null)
                return;
            g2.setColor(0xffffff);
            g2.fillRect(0, 0, 240, 320);
            g2.drawImage(introImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        } else
        if(now - stateStartTime < 6000L)
        {
            if(logoImage == null)
                return;
            g2.setColor(0);
            g2.fillRect(0, 0, 240, 320);
            g2.drawImage(logoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void releaseIntroAssets()
    {
        logoImage = null;
        introImage = null;
        texts[0] = null;
    }

    /**
     * Paints the fixed part of the title backdrop into offscreenImage once: black, with gradients
     * in the top and bottom 100 px that fade to black toward the middle.
     */
    private static void initTitle()
    {
        setSubState(0);
        offscreenGraphics.setColor(0);
        offscreenGraphics.fillRect(0, 0, 240, 320);
        fillGradientRect(offscreenGraphics, 0, 0, 240, 100, 96, 0);
        fillGradientRect(offscreenGraphics, 0, 220, 240, 100, 0, 96);
    }

    private static void updateSubState()
    {
        switch(subState)
        {
        case 0:
            updateTitleBackground();
            break;

        case 1:
        case 2:
            updateTitleBackground();
            handleMenuInput();
            // Menus slide in from x 290 by halving the distance each frame. Toward 152 they go
            // 221, 187, 170, 161, 157, 155, 154, 153 and then snap.
            int targetX = subState != 1 ? 157 : 152;
            if(menuX > targetX)
            {
                menuX -= menuX - targetX >> 1;
                // The snap is needed because once 1 px remains, halving gives 0 and the menu would
                // never arrive.
                if(menuX <= targetX + 1)
                    menuX = targetX;
                setMenuPosition(menuX, menuY);
            }
            break;

        case 3:
            updateTitleBackground();
            // Reveals texts[17] two characters per frame, clamped to its length so the substring
            // in drawSubState stays in range.
            if(textReveal < texts[17].length())
            {
                textReveal += 2;
                if(textReveal > texts[17].length())
                    textReveal = texts[17].length();
            }
            // The left soft key, labelled text 16 here, goes back to the main menu.
            if((lastKey & 0x20000) != 0)
                setSubState(1);
            break;
        }
    }

    private static void drawSubState(Graphics g2)
    {
        switch(subState)
        {
        case 0:
            drawBackground(g2);
            break;

        case 1:
        case 2:
            drawBackground(g2);
            drawMenu(g2);
            break;

        case 3:
            drawBackground(g2);
            drawText(g2, texts[3], 15, 20, 1);
            drawTextRange(g2, texts[17], 15, 50, 0, textReveal, 0);
            break;
        }
    }

    /**
     * Runs when the title screen is left: the menu is dropped, a closing fade begins and, unless
     * the program is exiting, track 2 plays once.
     */
    private static void leaveTitle()
    {
        clearMenu();
        startTransition(false);
        if(nextScreen != 3)
            playMusic(2, 1);
    }

    private static void initSubState(int state)
    {
        int softKey;
        switch(state)
        {
        // Starts title music looping, drops any loaded pack and restarts the scroll. Sheet 0 is
        // held back 64 frames unless introSkipped is set, which a game returning here does. Sheet
        // 1's palette then fades from the zeroed palette toward palette 2 in steps of 10, under an
        // opening transition.
        case 0:
            playMusic(0, -1);
            unloadResource();
            scrollOffsetA = 0;
            scrollOffsetB = 0;
            introDelay = introSkipped ? 0 : 64;
            introStage = 0;
            setupMorph(sprites[1], 1, 2, 3, 10);
            startTransition(true);
            softKey = -1;
            break;

        case 1:
            // The menu starts off screen at x 290, and updateSubState slides it in.
            showMenu(-1, mainMenuItems, 290, 250, Graphics.TOP | Graphics.LEFT);
            if(saveLoaded)
                menuItems[0] = 2;
            softKey = 15;
            break;

        case 2:
            showMenu(-1, optionsMenuItems, 290, 290, Graphics.TOP | Graphics.LEFT);
            softKey = 15;
            break;

        case 3:
            textReveal = 0;
            softKey = 16;
            break;

        default:
            // Any other value leaves the soft key labels as they were.
            return;
        }
        setSoftKeys(softKey, -1);
    }

    /**
     * Scrolls layer A up 1 px per frame and layer B up by 2 and 1 px on alternate frames. Both
     * wrap after 128 px, which is two rows of their alternating pattern. Once introDelay has run
     * out, stepMorph runs each frame: stage 0 fades in palette 2, stage 1 morphs toward palette 0
     * in steps of 8, and reaching stage 2 opens the main menu.
     */
    private static void updateTitleBackground()
    {
        scrollOffsetA--;
        if(scrollOffsetA < -128)
            scrollOffsetA += 128;
        scrollOffsetB -= (frameCounter & 1) == 0 ? 2 : 1;
        if(scrollOffsetB < -128)
            scrollOffsetB += 128;
        if(introDelay > 0)
        {
            introDelay--;
            if(introDelay < 0)
            {
                introDelay = 0;
                return;
            }
        } else
        if(introStage < 2 && stepMorph())
        {
            introStage++;
            if(introStage == 1)
                setupMorph(sprites[1], 2, 0, 3, 8);
            if(introStage == 2)
                setSubState(1);
        }
    }

    /**
     * Draws the prepared backdrop, then two scrolling layers built from the same 240 by 64 strip.
     */
    private static void drawBackground(Graphics g2)
    {
        g2.drawImage(offscreenImage, 0, 0, 0);
        int i = 0;
        for(int y = scrollOffsetA; i < 7; y += 64)
        {
            // Mirrored and plain rows alternate. Seven 64 px rows cover 320 px plus an offset of up
            // to 128 px.
            g2.drawRegion(backgroundImage, 0, 0, 240, 64, (i & 1) == 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, 0, y, 0);
            i++;
        }

        int k = 0;
        for(int y = scrollOffsetB; k < 7; y += 64)
        {
            // Rotating by 180 gives the second layer the other orientation.
            g2.drawRegion(backgroundImage, 0, 0, 240, 64, (k & 1) == 0 ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR_ROT180, 0, y, 0);
            k++;
        }

        // The text page shows only the scrolling layers.
        if(subState == 3)
            return;
        // introDelay doubles as the y of sheet 0's frame 0, which slides up from 64 to 0 as the
        // delay counts down. Sheet 1 appears only once the delay is over.
        sprites[0].drawFrame(g2, 0, 0, introDelay, 0);
        if(introDelay == 0)
            sprites[1].drawFrame(g2, 0, 120, 80, 0);
    }

    private static void startGame()
    {
        setupLevel();
    }

    /**
     * Game sub-states are 0 level banner, 1 aiming, 2 shot in flight, 3 level cleared, 4 score
     * tally, 5 leaving to the title and 6 time-out. Soft keys come first: the left key toggles
     * blackoutActive and swaps its label between texts 7 and 8, and the right key, while labelled
     * 9, returns to the title. While blackoutActive is set, nothing else updates.
     */
    private static void updateGame()
    {
        if((lastKey & 0x20000) != 0 && leftSoftKeyText != -1)
        {
            if(leftSoftKeyText == 7)
            {
                blackoutActive = true;
                setSoftKeys(8, 9);
            } else
            if(leftSoftKeyText == 8)
            {
                blackoutActive = false;
                setSoftKeys(7, 9);
            }
        }
        if((lastKey & 0x40000) != 0 && rightSoftKeyText != -1 && rightSoftKeyText == 9)
            returnToTitle();
        if(blackoutActive)
            return;
        updateBackground();
        updateFragments();
        updateTargets();
        updatePlayerAngle();
        switch(subState)
        {
        case 0:
            // After 3 s of banner, the panel lines close in by a third per frame: 160, 106, 70,
            // 46, 30, 20, 13, 8, 5, 3, 2, 1, 0. Track 0 starts only on the first of these frames,
            // while panelY is still 160.
            if(System.currentTimeMillis() - stateStartTime > 3000L)
            {
                if(panelY == 160)
                    playMusic(0, -1);
                if(panelY != 0)
                {
                    panelY = panelY * 2 / 3;
                    break;
                }
                prepareShot(-1);
                setSoftKeys(7, 9);
                setSubState(1);
            }
            break;

        case 1:
            // The shot rides with the player until fired. The pauseTimer of 6 set by prepareShot
            // blocks firing for 6 frames. shotCount counts each firing and later divides the
            // accuracy percentage.
            shotAngle = playerAngle;
            shotRadius = playerRadius;
            shotX = playerX;
            shotY = playerY;
            if(pauseTimer > 0)
            {
                pauseTimer--;
                break;
            }
            if((lastKey & 0x10020) != 0)
            {
                shotCount++;
                setSubState(2);
            }
            break;

        case 2:
            // A spent shot or an explosion hides the shot. Once every fragment has finished, a new
            // shot with the same frame is prepared.
            if(shotRadius == 0 || explosionActive)
            {
                shotFrame = -1;
                if(fragmentCount <= 0)
                {
                    explosionActive = false;
                    prepareShot(pendingShotFrame);
                    setSubState(1);
                }
                break;
            }
            // The shot moves inward 8 px per frame in 10-bit fixed point (8192 = 8 << 10),
            // starting from playerRadius, which is 110 px.
            shotRadius -= 8192;
            if(shotRadius <= 0)
                shotRadius = 0;
            // Converts polar to screen. The shift by 20 turns radius times table value into a
            // pixel offset from the centre at (120, 160), which the drawing code adds back.
            shotX = shotRadius * cosTable[shotAngle] >> 20;
            shotY = shotRadius * sinTable[shotAngle] >> 20;
            if((frameCounter & 1) == 0)
                placeFragment(shotX + 120, shotY + 160);
            // Targets are sorted outermost first. scanIndex permanently skips targets more than 18
            // px (18432) beyond the shot's radius, and the loop below stops at the first target
            // more than 18 px inside it, so only that band is tested.
            while(scanIndex < targetCount && targetDistance[scanIndex] - shotRadius >= 18432) 
                scanIndex++;
            for(int t = scanIndex; t < targetCount; t++)
            {
                if(Math.abs(shotX - targetX[t]) <= 12 && Math.abs(shotY - targetY[t]) <= 12)
                {
                    // A target of type 18 or more that is hit drops to type - 6, which
                    // allTargetsCleared counts as open again. It costs 10 points unless its type
                    // equals shotFrame, and its fragments end this shot.
                    if(targetType[t] >= 18)
                    {
                        if(targetType[t] != shotFrame)
                            addScore(-10);
                        targetType[t] -= 6;
                        vibrate(200);
                        spawnFragments(targetX[t] + 120, targetY[t] + 160);
                    } else
                    if(targetType[t] == shotFrame - 6 && Math.abs(shotX - targetX[t]) <= 4 && Math.abs(shotY - targetY[t]) <= 4)
                    {
                        // levelColors is indexed by type - 12, which runs from 0 to 5 for an open
                        // target.
                        flashColor = levelColors[targetType[t] - 12];
                        flashSize = 18;
                        hitTargetIndex = t;
                        targetType[t] += 6;
                        vibrate(200);
                        addScore(5);
                        if(allTargetsCleared())
                        {
                            // Clearing the level speeds rotation to 6 degrees per frame and starts
                            // a 24-frame blink.
                            angularStep = 6;
                            pauseTimer = 24;
                            shotFrame = -1;
                            setSoftKeys(-1, -1);
                            setSubState(3);
                            playMusic(1, 1);
                        } else
                        {
                            prepareShot(-1);
                            setSubState(1);
                        }
                    }
                }
                if(shotRadius - targetDistance[t] > 18432)
                    break;
            }

            break;

        case 3:
            // For 24 frames, targets show frame 24 on odd counts and the frames stored in
            // targetTypeBackup on even ones.
            if(pauseTimer > 0)
            {
                pauseTimer--;
                if((pauseTimer & 1) != 0)
                {
                    for(int t = 0; t < targetCount; t++)
                        targetType[t] = 24;

                    break;
                }
                System.arraycopy(targetTypeBackup, 0, targetType, 0, targetCount);
                break;
            }
            // After the blink, the player radius and every target distance halve each frame,
            // collapsing into the centre. From 112640 the radius reaches 880 after seven halvings,
            // and 880 >> 10 is 0.
            angularVelocity = 6;
            playerRadius >>= 1;
            for(int t = 0; t < targetCount; t++)
                targetDistance[t] >>= 1;

            if(playerRadius >> 10 == 0)
            {
                panelY = 0;
                headingX = 0;
                statsX = 240;
                // The bonus is the seconds left plus the accuracy percentage. For example, 45 s
                // left and 5 targets in 8 shots give 45 + 500 / 8 = 107. Clearing a level needs at
                // least one shot, so shotCount is not 0 here.
                bonus = timeLeft / 1000 + (targetCount * 100) / shotCount;
                stateStartTime = System.currentTimeMillis();
                placeFragment(120, 160);
                setSubState(4);
            }
            break;

        case 4:
            // Both readouts ease in by halving the remaining distance each frame: headingX toward
            // 120 and statsX toward 50.
            headingX += 120 - headingX >> 1;
            statsX += 50 - statsX >> 1;
            // After 3 s, the bonus drains into score one point per frame, and fire adds the rest
            // at once. Then the panels close and the next level starts. After the 13th level, play
            // returns to the title with level reset to 0. Progress is saved either way.
            if(System.currentTimeMillis() - stateStartTime > 3000L)
                if(bonus > 0)
                {
                    bonus--;
                    score++;
                    if((lastKey & 0x10020) != 0)
                    {
                        score += bonus;
                        bonus = 0;
                    }
                } else
                if(panelY == 160)
                {
                    level++;
                    if(level >= 13)
                    {
                        level = 0;
                        returnToTitle();
                    } else
                    {
                        if(level > maxLevel)
                            maxLevel = level;
                        setupLevel();
                    }
                    saveProgress();
                    // Marks that a save exists, so the main menu offers the continue entry.
                    saveLoaded = true;
                } else
                {
                    // From 0 the panels go 80, 120, 140, 150, 155, 157, 158, 159 and then snap to
                    // 160.
                    panelY += 160 - panelY >> 1;
                    if(panelY >= 159)
                        panelY = 160;
                }
            break;

        case 5:
            // Entered through returnToTitle. Because updateFrame skips screen updates during the
            // closing fade, this runs only after the fade, and the title then skips its 64-frame
            // delay.
            introSkipped = true;
            requestScreen(2);
            break;

        case 6:
            // After a time-out, the panels close after 3 s and the same level restarts through
            // setupLevel.
            if(System.currentTimeMillis() - stateStartTime > 3000L)
                if(panelY == 160)
                {
                    setupLevel();
                } else
                {
                    panelY += 160 - panelY >> 1;
                    if(panelY >= 159)
                        panelY = 160;
                }
            break;
        }
        // The shown score moves one point per frame toward the real score.
        if(displayScore != score)
            displayScore = displayScore < score ? displayScore + 1 : displayScore - 1;
        // The clock loses 66 ms per frame, matching run's frame period, only while aiming or
        // shooting, and stops at 0.
        if(timeLeft > 0 && (subState == 1 || subState == 2) && (timeLeft -= 66) < 0)
            timeLeft = 0;
    }

    private static void drawGame(Graphics g2)
    {
        if(subState == 5)
            return;
        // States 0, 4 and 6 first draw the black panel backdrop, whose clip then limits the rest
        // of the scene to the gap between the lines.
        if(subState == 0 || subState == 4 || subState == 6)
            drawLevelBackdrop(g2);
        drawBackgroundScene(g2);
        drawEffects(g2);
        if(subState != 4)
        {
            if(!blackoutActive)
            {
                for(int i = 0; i < targetCount; i++)
                    g2.drawImage(frameImages[targetType[i]], targetX[i] + 120, targetY[i] + 160, Graphics.HCENTER | Graphics.VCENTER);

            }
            if(subState != 6)
            {
                sprites[2].drawFrame(g2, playerFrame, playerX + 120, playerY + 160, 0);
                if(shotFrame >= 0)
                    g2.drawImage(frameImages[(pauseTimer & 1) != 0 ? 24 : shotFrame], shotX + 120, shotY + 160, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else
        {
            // The heading alternates styles 3 and 4 every frame for 2 s, then stays in style 5.
            int style = System.currentTimeMillis() - stateStartTime > 2000L ? 5 : (frameCounter & 1) == 0 ? 3 : 4;
            drawTextLines(g2, texts[24], headingX, 97, Graphics.TOP | Graphics.HCENTER, style);
            drawText(g2, texts[21], statsX, 151, 0);
            drawText(g2, texts[22], statsX, 169, 0);
            drawText(g2, texts[23], statsX, 187, 0);
            drawText(g2, String.valueOf(timeLeft / 1000), statsX + 120, 151, 0);
            drawText(g2, new StringBuffer().append(targetCount * 100 / shotCount).append("%").toString(), statsX + 120, 169, 0);
            drawText(g2, String.valueOf(bonus), statsX + 120, 187, 0);
        }
        drawText(g2, new StringBuffer().append(texts[19]).append(displayScore).toString(), 5, 5, 0);
        // Below 10 s the timer blinks, shown for 2 frames and hidden for 2.
        if(timeLeft > 10000 || (frameCounter >> 1 & 1) == 0)
            drawText(g2, new StringBuffer().append(texts[18]).append(timeLeft / 1000).toString(), 5, 23, 0);
        // Black on every other row dims the whole scene while blackoutActive is set.
        if(blackoutActive)
        {
            g2.setColor(0);
            for(int k = 0; k < 320; k += 2)
                g2.drawLine(0, k, 240, k);

        }
    }

    private static void releaseGameArrays()
    {
        targetX = null;
        targetY = null;
        targetDistance = null;
        targetAngle = null;
        targetType = null;
        targetTypeBackup = null;
        shakeX = null;
        shakeY = null;
    }

    /**
     * Writes the zeros back at once, so a store that failed to load is replaced with a valid
     * record.
     */
    private static void resetProgress()
    {
        score = 0;
        level = 0;
        maxLevel = 0;
        saveProgress();
    }

    /**
     * Targets for level n are the parts of group 17 + n in sprite sheet 2. Each part's centre
     * (position + 9) is turned into a distance in 10-bit fixed point and an angle in degrees, so
     * targets can orbit the screen centre.
     */
    private static void setupLevel()
    {
        int group = 17 + level;
        short start = sprites[2].m_nGroupStartPos[group];
        targetCount = sprites[2].m_nPartsPerGroup[group] & 0xff;
        targetX = new int[targetCount];
        targetY = new int[targetCount];
        targetDistance = new int[targetCount];
        targetAngle = new int[targetCount];
        targetType = new int[targetCount];
        targetTypeBackup = new int[targetCount];
        for(int j = 0; j < targetCount; j++)
        {
            // Stored frames 18 to 23 start open at 12 to 17, and stored frames 12 to 17 start at
            // 18 to 23; the two ranges swap by six.
            targetTypeBackup[j] = sprites[2].m_nPartsFrameIndex[start + j] & 0xff;
            if((sprites[2].m_nPartsFrameIndex[start + j] & 0xff) >= 18)
                targetType[j] = (sprites[2].m_nPartsFrameIndex[start + j] & 0xff) - 18 + 12;
            else
                targetType[j] = (sprites[2].m_nPartsFrameIndex[start + j] & 0xff) - 12 + 18;
            int x = sprites[2].m_nPartsPosX[start + j] + 9;
            int y = sprites[2].m_nPartsPosY[start + j] + 9;
            targetDistance[j] = (int)distance(x, y, 0L, 0L);
            targetAngle[j] = findAngle(y << 10, x << 10, targetDistance[j]);
        }

        // Order targets from the outermost to the innermost
        for(int a = 0; a < targetCount - 1; a++)
        {
            for(int b = a + 1; b < targetCount; b++)
                if(targetDistance[a] < targetDistance[b])
                {
                    // Distance, angle, type and stored frame move together. targetX and targetY
                    // are recomputed from them every frame.
                    int distance = targetDistance[a];
                    int angle = targetAngle[a];
                    int type = targetType[a];
                    int stored = targetTypeBackup[a];
                    targetDistance[a] = targetDistance[b];
                    targetAngle[a] = targetAngle[b];
                    targetType[a] = targetType[b];
                    targetTypeBackup[a] = targetTypeBackup[b];
                    targetDistance[b] = distance;
                    targetAngle[b] = angle;
                    targetType[b] = type;
                    targetTypeBackup[b] = stored;
                }

        }

        // Rotation speed cycles with level mod 4: +1, +2, -1 and -2 degrees per frame.
        if(level % 4 == 0)
            angularStep = 1;
        else
        if(level % 4 == 1)
            angularStep = 2;
        else
        if(level % 4 == 2)
            angularStep = -1;
        else
        if(level % 4 == 3)
            angularStep = -2;
        // The player starts at 89 degrees on a 110 px ring.
        playerAngle = 89;
        angularVelocity = 2;
        playerRadius = 112640;
        shotFrame = -1;
        // targetCount * 10000 is always a multiple of 5000, so the next line adds exactly 5 s: 7
        // targets give 75000 ms.
        timeLeft = targetCount * 10000;
        timeLeft += 5000 - timeLeft % 5000;
        shotCount = 0;
        int colorIndex = level % gradientColors.length;
        offscreenGraphics.setColor(0);
        offscreenGraphics.fillRect(0, 0, 240, 320);
        fillGradientRect(offscreenGraphics, 0, 0, 240, 100, gradientColors[colorIndex], 0);
        fillGradientRect(offscreenGraphics, 0, 220, 240, 100, 0, gradientColors[colorIndex]);
        bgScrollY = 0;
        cloudY = -50;
        cloudFrame = 1;
        int row = 0;
        // Bakes the row pattern into offscreenImage, which drawBackgroundScene then scrolls as one
        // piece.
        for(int rowY = 0; row < 7; rowY += 64)
        {
            offscreenGraphics.drawRegion(backgroundImage, 0, 0, 240, 64, (row & 1) == 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, 0, rowY, 0);
            row++;
        }

        // Players 1 to 8 serve as fragments. Slot 0 stays the menu cursor.
        for(int i = 1; i <= 8; i++)
            spritePlayers[i] = new Animation(sprites[2]);

        fragmentCount = 0;
        // The first trail fragment uses player 1.
        pendingFragment = 1;
        flashColor = 0;
        flashSize = 0;
        shakeX = new int[8];
        shakeY = new int[8];
        explosionActive = false;
        stateStartTime = System.currentTimeMillis();
        panelY = 160;
        blackoutActive = false;
        displayScore = score;
        setSoftKeys(-1, -1);
        setSubState(0);
    }

    /**
     * Each position comes from the angle before it advances. The two loops differ only in wrapping
     * the angle above 359 or below 0, depending on the sign of angularStep.
     */
    private static void updateTargets()
    {
        if(angularStep > 0)
        {
            for(int i = 0; i < targetCount; i++)
            {
                targetX[i] = targetDistance[i] * cosTable[targetAngle[i]] >> 20;
                targetY[i] = targetDistance[i] * sinTable[targetAngle[i]] >> 20;
                targetAngle[i] += angularStep;
                if(targetAngle[i] >= 360)
                    targetAngle[i] -= 360;
            }

        } else
        {
            for(int j = 0; j < targetCount; j++)
            {
                targetX[j] = targetDistance[j] * cosTable[targetAngle[j]] >> 20;
                targetY[j] = targetDistance[j] * sinTable[targetAngle[j]] >> 20;
                targetAngle[j] += angularStep;
                if(targetAngle[j] < 0)
                    targetAngle[j] += 360;
            }

        }
        // Once the clock has run out while aiming, every target beyond 9 px drifts outward 96/1024
        // px per frame. A target reaching the player's band of 92 to 128 px within 5 degrees of
        // the player ends the level in state 6.
        if(timeLeft <= 0 && subState == 1)
        {
            for(int k = 0; k < targetCount; k++)
                if(targetDistance[k] > 9216)
                {
                    targetDistance[k] += 96;
                    if(targetDistance[k] >= 94208 && targetDistance[k] <= 131072 && Math.abs(targetAngle[k] - playerAngle) <= 5)
                    {
                        subState = 6;
                        stateStartTime = System.currentTimeMillis();
                        panelY = 0;
                        playMusic(3, 1);
                        vibrate(200);
                        spawnFragments(shotX + 120, shotY + 160);
                        return;
                    }
                }

        }
    }

    private static void updatePlayerAngle()
    {
        if(subState == 6)
            return;
        // Held keys steer. 0x5014 (codes -1 and -3, KEY_NUM2 and KEY_NUM4) pushes velocity down
        // toward -5, and 0xa140 (codes -2 and -4, KEY_NUM6 and KEY_NUM8) pushes it up toward +5,
        // one step per frame. With neither held, velocity decays by one toward 0.
        if((heldKeys & 0x5014) != 0)
        {
            if(angularVelocity > -5)
                angularVelocity--;
        } else
        if((heldKeys & 0xa140) != 0)
        {
            if(angularVelocity < 5)
                angularVelocity++;
        } else
        if(angularVelocity > 0)
            angularVelocity--;
        else
        if(angularVelocity < 0)
            angularVelocity++;
        if(angularVelocity != 0)
        {
            playerAngle += angularVelocity;
            if(playerAngle >= 360)
                playerAngle -= 360;
            if(playerAngle < 0)
                playerAngle += 360;
            playerX = playerRadius * cosTable[playerAngle] >> 20;
            playerY = playerRadius * sinTable[playerAngle] >> 20;
            // There are 12 player frames of 30 degrees each, rounded to the nearest: 89 gives 104
            // / 30 = 3, and 350 gives 365 / 30 = 12, which wraps to 0.
            playerFrame = (playerAngle + 15) / 30;
            if(playerFrame >= 12)
                playerFrame -= 12;
        }
        // Star (0x400) and pound (0x800) cycle the ready shot's frame through 18 to 23 while
        // aiming, once pauseTimer has run out.
        if(subState == 1 && pauseTimer == 0 && shotFrame >= 18)
        {
            if((lastKey & 0x400) != 0)
            {
                shotFrame--;
                if(shotFrame < 18)
                    shotFrame = 23;
                prepareShot(shotFrame);
            }
            if((lastKey & 0x800) != 0)
            {
                shotFrame++;
                if(shotFrame > 23)
                    shotFrame = 18;
                prepareShot(shotFrame);
            }
        }
    }

    private static void updateBackground()
    {
        // Wraps after one screen height, matching the two copies drawBackgroundScene draws 320 px
        // apart.
        bgScrollY--;
        if(bgScrollY < -320)
            bgScrollY += 320;
        if((frameCounter & 1) == 0)
        {
            cloudY--;
            // The cloud rises 1 px every other frame. Once it is above -50 it respawns at a random
            // x, 50 to 100 px below the screen, with frame 1 to 5.
            if(cloudY < -50)
            {
                cloudX = randomRange(0, 240);
                cloudY = 320 + randomRange(50, 100);
                cloudFrame = randomRange(1, 5);
            }
        }
    }

    private static void drawBackgroundScene(Graphics g2)
    {
        g2.drawImage(offscreenImage, 0, bgScrollY, 0);
        g2.drawImage(offscreenImage, 0, bgScrollY + 320, 0);
        sprites[0].drawFrame(g2, cloudFrame, cloudX, cloudY, 0);
    }

    /**
     * Advances every running fragment animation. During an explosion each fragment also moves by
     * its own fixed shake offset every frame, so the pieces spread. A player that has stopped
     * becomes pendingFragment, the slot placeFragment reuses, and one that stops on this frame
     * also lowers fragmentCount.
     */
    private static void updateFragments()
    {
        if(fragmentCount > 0)
        {
            for(int i = 1; i <= 8; i++)
                if(spritePlayers[i].m_IsStopped)
                    pendingFragment = i;
                else
                {
                    spritePlayers[i].advance();
                    if(explosionActive)
                        spritePlayers[i].setPosition(spritePlayers[i].m_xPos + shakeX[i - 1], spritePlayers[i].m_yPos + shakeY[i - 1]);
                    if(spritePlayers[i].m_IsStopped)
                    {
                        pendingFragment = i;
                        fragmentCount--;
                    }
                }

        }
        if(flashSize > 0)
        {
            int red = flashColor >> 16 & 0xff;
            int green = flashColor >> 8 & 0xff;
            int blue = flashColor & 0xff;
            // The flash darkens by 20 per channel per frame while growing 3 px from its start of
            // 18.
            if((red -= 20) < 0)
                red = 0;
            if((green -= 20) < 0)
                green = 0;
            if((blue -= 20) < 0)
                blue = 0;
            flashColor = red << 16 | green << 8 | blue;
            // The flash ends once it has faded to black.
            flashSize = flashColor == 0 ? 0 : flashSize + 3;
        }
    }

    private static void drawEffects(Graphics g2)
    {
        if(fragmentCount > 0)
        {
            for(int i = 1; i <= 8; i++)
                if(!spritePlayers[i].m_IsStopped)
                    spritePlayers[i].draw(g2);

        }
        if(flashSize > 0)
        {
            g2.setColor(flashColor);
            // The circle is centred on the hit target's current position, so it follows the target
            // as it orbits.
            g2.fillArc(targetX[hitTargetIndex] + 120 - (flashSize >> 1), targetY[hitTargetIndex] + 160 - (flashSize >> 1), flashSize, flashSize, 0, 360);
        }
    }

    /**
     * A frame of -1 picks a random frame from 18 to 23. pendingShotFrame keeps the choice, so a
     * shot that ends in an explosion is retried with the same frame. scanIndex restarts the target
     * scan for the new shot.
     */
    private static void prepareShot(int frame)
    {
        pauseTimer = 6;
        shotFrame = frame >= 0 ? frame : randomRange(0, 5) + 18;
        shotAngle = playerAngle;
        shotRadius = playerRadius;
        shotX = playerX;
        shotY = playerY;
        scanIndex = 0;
        pendingShotFrame = shotFrame;
    }

    /**
     * Starts all eight fragment players together around (x, y), with random offsets from -6 to 6
     * that also drive their drift. pendingFragment -1 blocks trail fragments until one finishes.
     * setupLevel must have created the shake arrays.
     */
    private static void spawnFragments(int x, int y)
    {
        explosionActive = true;
        fragmentCount = 8;
        pendingFragment = -1;
        for(int k = 1; k <= 8; k++)
        {
            shakeX[k - 1] = randomRange(-6, 6);
            shakeY[k - 1] = randomRange(-6, 6);
            spritePlayers[k].start(1, false);
            spritePlayers[k].setPosition(x + shakeX[k - 1], y + shakeY[k - 1]);
        }

    }

    private static boolean allTargetsCleared()
    {
        for(int i = 0; i < targetCount; i++)
        {
            // Open targets have types 12 to 17. Any target left in that range keeps the level
            // going.
            if(targetType[i] >= 12 && targetType[i] <= 17)
                return false;
        }

        return true;
    }

    /**
     * Reuses only the one slot last seen free and counts it, so updateFragments advances it.
     */
    private static void placeFragment(int x, int y)
    {
        if(pendingFragment >= 0)
        {
            spritePlayers[pendingFragment].start(1, false);
            spritePlayers[pendingFragment].setPosition(x, y);
            fragmentCount++;
            pendingFragment = -1;
        }
    }

    /**
     * Lines at panelY and 320 - panelY mark the panel edges. In state 0 the title text and level
     * number sit just outside them as tile letters. The clip set here stays in place for the rest
     * of drawGame. For example, panelY 46 clips from y 47 with height (114 << 1) - 1 = 227, ending
     * at row 273, just above the lower line at 274.
     */
    private static void drawLevelBackdrop(Graphics g2)
    {
        g2.setColor(0);
        g2.fillRect(0, 0, 240, 320);
        g2.setColor(0xeeeeee);
        g2.drawLine(0, panelY, 240, panelY);
        g2.drawLine(0, 320 - panelY, 240, 320 - panelY);
        if(subState == 0)
        {
            drawImageText(g2, texts[20], 120, panelY - 3, Graphics.BOTTOM | Graphics.HCENTER, 0);
            drawImageText(g2, String.valueOf(level + 1), 120, 320 - panelY + 3, Graphics.TOP | Graphics.HCENTER, 0);
        }
        if(panelY == 0)
            g2.setClip(0, 0, 240, 320);
        else
            g2.setClip(0, panelY + 1, 240, (160 - panelY << 1) - 1);
    }

    private static void addScore(int amount)
    {
        score += amount;
        // Score is clamped to 0 to 999999.
        if(score > 999999)
            score = 999999;
        if(score < 0)
            score = 0;
    }

    private static void returnToTitle()
    {
        blackoutActive = false;
        stopMusic();
        startTransition(false);
        setSoftKeys(-1, -1);
        // State 5 requests the title only after the 22-frame closing fade, since updateFrame skips
        // screen updates while the fade runs.
        setSubState(5);
    }

    /**
     * Draws each character on an 18 px tile from frameImages 18 to 23, chosen by position, with
     * tiles 20 px apart; spaces leave a gap. The width of n characters is 18n + 2(n - 1): "12" is
     * 38 px, so HCENTER shifts left by 19.
     */
    private static void drawImageText(Graphics g2, String s, int x, int y, int anchor, int color)
    {
        int length = s.length();
        int width = length * 18 + ((length - 1) << 1);
        if((anchor & Graphics.HCENTER) != 0)
            x -= width >> 1;
        else
        if((anchor & Graphics.RIGHT) != 0)
            x -= width;
        if((anchor & Graphics.VCENTER) != 0)
            y -= 9;
        else
        if((anchor & Graphics.BOTTOM) != 0)
            y -= 18;
        for(int i = 0; i < length; i++)
        {
            char c;
            if((c = s.charAt(i)) != ' ')
            {
                g2.drawImage(frameImages[18 + i % 6], x, y, 0);
                g2.setColor(0x404080);
                g2.drawChar(c, x + 9 + 1, y - 1, Graphics.TOP | Graphics.HCENTER);
                g2.setColor(textColors[color]);
                g2.drawChar(c, x + 9, y - 1, Graphics.TOP | Graphics.HCENTER);
            }
            x += 20;
        }

    }

    public GameCanvas(CMIDlet cmidlet)
    {
        midlet = cmidlet;
        setFullScreenMode(true);
        // screen is -1 at first, so the first updateFrame sees the difference and enters screen 1.
        requestScreen(1);
    }

    /**
     * Frame loop: update, repaint, then serviceRepaints, which returns once the paint has run,
     * then sleep for what is left of 66 ms. While paused the loop only yields. Any exception stops
     * the loop, and leaving the loop destroys the MIDlet.
     */
    public final void run()
    {
        running = true;
        do
        {
            if(!running)
                break;
            try
            {
                if(paused)
                {
                    Thread.yield();
                } else
                {
                    long frameStart = System.currentTimeMillis();
                    updateFrame();
                    frameReady = true;
                    repaint();
                    serviceRepaints();
                    long delay;
                    // If an update and paint took 20 ms, the thread sleeps 46 ms. A frame over 66
                    // ms goes on without sleeping.
                    if((delay = (frameStart + 66L) - System.currentTimeMillis()) > 0L)
                        Thread.sleep(delay);
                }
            }
            catch(Exception exception)
            {
                running = false;
            }
        } while(true);
        midlet.destroyApp(true);
    }

    public final void paint(Graphics g2)
    {
        // Draws once per update. System repaints that arrive between frames return without
        // drawing.
        if(!frameReady)
            return;
        frameReady = false;
        drawFrame(g2);
    }

    public final void hideNotify()
    {
        // The guard keeps repeated notifications from pausing the music twice.
        if(paused)
            return;
        paused = true;
        pauseMusic();
    }

    public final void showNotify()
    {
        if(!paused)
            return;
        // Frames resume only after this clears paused, and the stopped player restarts.
        paused = false;
        resumeMusic();
    }

    static int lastKey;
    static int pressedKey;
    static int heldKeys;
    static int leftSoftKeyText = -1;
    static int rightSoftKeyText = -1;
    static int savedClipX;
    static int savedClipY;
    static int savedClipWidth;
    static int savedClipHeight;
    static Player musicPlayer = null;
    /**
     * One stream per track slot, each reading a slice of a pack's data. musicFormats of 0 selects
     * MIDI, and any other value selects WAV.
     */
    static ByteArrayInputStream musicStreams[];
    static byte musicFormats[];
    /**
     * -1 means no track. stopMusic sets it, and playMusic compares against it.
     */
    static int currentMusic = -1;
    static int screen = -1;
    /**
     * Differs from screen only until the next updateFrame applies the change.
     */
    static int nextScreen = -1;
    static int subState;
    static int frameCounter;
    static long stateStartTime;
    static String loadedResource;
    static byte resourceData[];
    /**
     * Entry k spans resourceOffsets[k] to resourceOffsets[k + 1] within resourceData.
     */
    static int resourceOffsets[];
    static String texts[];
    static final Font textFont;
    static final int textColors[] = {
        0xffffff, 0xffff00, 0xc0c0c0, 0xff0000, 0xffff00, 0xffe0e0
    };
    /**
     * Paired by index with textColors, to give the lower half of each text line its second colour.
     */
    static final int lowerHalfColors[];
    static int textLineInfo[];
    /**
     * x, y pairs for menu positions 0 to 3, relative to menuX and menuY.
     */
    static final int menuItemOffsets[] = {
        -40, -53, -31, -23, -22, 7, -12, 38
    };
    static int menuX;
    static int menuY;
    static int menuAnchor;
    static int menuCursor;
    static int menuItemCount;
    /**
     * Text indexes of the current menu's entries, negated when an entry is disabled. It is null
     * while no menu is shown.
     */
    static int menuItems[];
    static int sinTable[];
    static int cosTable[];
    /**
     * Runs from 0 to 22. Band n of drawTransition covers (transitionProgress - n) * 5 px.
     */
    static int transitionProgress;
    static int transitionDirection;
    static boolean transitionActive = false;
    static SpriteSheet morphSprite;
    static int morphFrom;
    static int morphTo;
    static int morphStep;
    static int morphLength;
    static Image logoImage;
    static Image introImage;
    static final int mainMenuItems[] = {
        1, 3, 4, 5
    };
    static final int optionsMenuItems[] = {
        10, 11, 14
    };
    static boolean saveLoaded;
    static boolean introSkipped = false;
    static int scrollOffsetA;
    static int scrollOffsetB;
    /**
     * Counts down from 64 to 0 on the title, and also serves as the y of sheet 0's frame.
     */
    static int introDelay;
    static int introStage;
    static int textReveal;
    static final int levelColors[] = {
        16000550, 645171, 517091, 16047398, 15033267, 14079702
    };
    static final int gradientColors[] = {
        96, 16384, 4194304, 4210688, 3158064, 16448, 4194368, 5251072
    };
    static int score;
    static int level;
    static int maxLevel;
    static Image backgroundImage;
    static Image frameImages[];
    static int targetX[];
    static int targetY[];
    /**
     * Distances from the screen centre in 10-bit fixed point, kept sorted outermost first so the
     * shot scan in updateGame can stop early.
     */
    static int targetDistance[];
    static int targetAngle[];
    /**
     * Frame indexes into frameImages: 12 to 17 are open targets, 18 to 23 are filled, and 24 is
     * the blink frame.
     */
    static int targetType[];
    static int angularStep;
    static int targetCount;
    static int playerX;
    static int playerY;
    static int playerAngle;
    /**
     * Radius in 10-bit fixed point: 112640 is 110 px. It halves while a cleared level collapses.
     */
    static int playerRadius;
    static int angularVelocity;
    static int playerFrame;
    static int shotX;
    static int shotY;
    static int shotAngle;
    static int shotRadius;
    /**
     * -1 hides the shot. Otherwise it is a frame from 18 to 23.
     */
    static int shotFrame;
    static int pendingShotFrame;
    static int timeLeft;
    static int shotCount;
    static int bonus;
    static int bgScrollY;
    static int cloudX;
    static int cloudY;
    static int cloudFrame;
    static int fragmentCount;
    static int pauseTimer;
    static int flashColor;
    static int flashSize;
    static int hitTargetIndex;
    /**
     * Player slot from 1 to 8 that placeFragment may start, or -1 when none is free.
     */
    static int pendingFragment;
    static int scanIndex;
    static int shakeX[];
    static int shakeY[];
    static int targetTypeBackup[];
    /**
     * Distance in pixels of each panel line from the screen edge: 160 means closed at the centre
     * and 0 fully open.
     */
    static int panelY;
    static int displayScore;
    static int headingX;
    static int statsX;
    static boolean explosionActive;
    static boolean blackoutActive;
    static CMIDlet midlet;
    static Image offscreenImage;
    static Graphics offscreenGraphics;
    static boolean frameReady;
    static boolean paused;
    static boolean running;
    static Random random;
    static boolean vibrateEnabled = true;
    static boolean musicEnabled = true;
    static SpriteSheet sprites[];
    static Animation spritePlayers[];

    static 
    {
        // Lines advance a fixed 18 px, whatever height this font reports.
        textFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        lowerHalfColors = new int[] {
            0xc0c0ff, 0xc0c000, 0x808080, 0xff0000, 0xffff00, 0xff8080
        };
        // Three slots per line give at most 15 lines per drawTextLines call.
        textLineInfo = new int[45];
    }
}
