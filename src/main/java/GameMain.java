/*
 * Loads the game's resources into shared static tables, plays sound clips, and saves and restores
 * small records. init reads the cfg stream first. It then reads texts, sprite sheets and sounds
 * from their own resource files, and finally binds fonts to the loaded sheets. handleCommand runs
 * a staged loader whose step numbers double as return values: it loads a scene's flagged images,
 * then its map, and then sets currentScene, which playBgm and getStatusText read. Clips are held
 * as bytes and turned into one live Player at a time. Each record store holds one record, written
 * and read in a fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameMain
{
    /**
     * Must run before the static loaders and players are used, since it fills sheets, fonts,
     * images, texts and soundData.
     */
    public void init()
    {
        // The first touch layout is in force from the start.
        GameCanvas.initTouchLayout(GameMain.touchLayouts);
        TileMap.createBuffer(GameCanvas.screenWidth, GameCanvas.screenHeight);

        // Slots 0 to 89 each get a fresh Hero, matching the 90 given to initPool as its first
        // argument.
        Sprite.initPool(90, 10);
        int i = 0;
        while (i < 90)
            Sprite.register(i++, (new Hero()));

        // Each keyBindings row is passed under its own index, so the five rows become bindings 0
        // to 4.
        for (i = 0; i < GameMain.keyBindings.length; )
        {
            GameCanvas.setKeyBinding(i, GameMain.keyBindings[i]);
            i++;
        }

        try
        {
            // The cfg stream is read strictly in order: sheet count, image count, stride, flag
            // bits, sprite data, math tables, then fonts. Reordering any read shifts every
            // later field.
            DataInputStream stream = new DataInputStream((getClass()).getResourceAsStream("/res/cfg"));
            // Both counts are read as signed bytes, unlike the masked font count, so values above
            // 127 would come out negative.
            GameMain.sheets = new SpriteSheet[sheetCount = stream.readByte()];
            GameMain.images = new Image[imageCount = stream.readByte()];
            imageStride = stream.readByte();
            // imageFlags holds one row of imageStride bits per image, one bit per scene.
            // handleCommand tests it at slot * imageStride + scene, so with a stride of 80, image
            // 3 in scene 5 is bit 245.
            imageFlags = MathUtil.readBits(stream, imageCount * imageStride);
            Sprite.loadSpriteData(stream);
            MathUtil.loadTables(stream);
            // Fonts are loaded here, before loadSheets fills the sheets array, so
            // BitmapFont.load receives an array whose entries are still null.
            GameMain.loadFonts(stream);
            stream.close();
            // Texts, sheets and sounds come from separate resource files and must load before
            // fonts are bound to their sheets below.
            loadTexts();
            loadSheets();
            loadSounds();
            // This step needs sheets to be filled, since each font takes its sheet from
            // sheets by the first entry of its glyphData. It also throws if no fonts were read
            // and the array is still null.
            for (i = 0; i <  GameMain.fonts.length; i++)
            {
                GameMain.fonts[i].setSheet(sheets[ GameMain.fonts[i].glyphData[0]]);
                // loadImage skips id 0 and images already present, so fonts sharing a sheet image
                // load it once.
                loadImage(GameMain.fonts[i].sheet.imageId);

            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // These three images load outside the try, so they are attempted even when resource
        // loading failed.
        GameMain.logoImage = GameCanvas.createImage("/logo/logo13.png");
        GameMain.lastImage = GameCanvas.createImage("/logo/last.png");
        GameMain.moreGameImage = GameCanvas.createImage("/logo/moregame.png");

    }

    private void loadTexts()
        throws IOException
    {
        // The t format is an unsigned short count, then per string an unsigned short length
        // followed by that many chars.
        DataInputStream stream = new DataInputStream((getClass()).getResourceAsStream("/res/t"));
        int count = stream.readShort() & 0xFFFF;
        texts = new String[count];
        for (int idx = 0; idx < count; )
        {
            // Lengths above 512 do not fit charBuffer and throw, which ends resource loading in
            // init.
            int len = stream.readShort() & 0xFFFF;
            for (int k = 0; k < len; )
            {
                charBuffer[k] = stream.readChar();
                k++;
            }

            // The String constructor copies the chars, so charBuffer can be reused for the next
            // entry.
            texts[idx] = new String(charBuffer, 0, len);
            idx++;
        }

        stream.close();
    }

    /**
     * Reads sheetCount sheets one after another from a single stream, so each load must consume
     * exactly its own bytes.
     */
    private void loadSheets()
        throws IOException
    {
        DataInputStream stream = new DataInputStream((getClass()).getResourceAsStream("/res/a"));
        // Sheets are stored in stream order, and that index is what fonts later look up through
        // glyphData[0].
        for (int i = 0; i < sheetCount; )
        {
            sheets[i] = new SpriteSheet();
            sheets[i++].load(stream);
        }

        stream.close();
    }

    private static void loadFonts(DataInputStream in)
        throws IOException
    {
        // The count is read unsigned (0 to 255). When it is zero the fonts array is left
        // unassigned.
        int count = in.readByte() & 0xff;
        if (count > 0)
        {
            GameMain.fonts = new BitmapFont[count];
            for (int idx = 0; idx < count; )
            {
                GameMain.fonts[idx++] = BitmapFont.load(in, sheets);
            }
        }
    }

    /**
     * Loads an image on first request from /res/i<id>.png, so id 12 reads /res/i12.png. An image
     * already present is kept, and id 0 is never loaded, so images[0] stays null.
     */
    public static void loadImage(int id)
    {
        if (images[id] == null && id != 0)
            images[id] = GameCanvas.createImage((new StringBuffer()).append("/res/i").append(id).append(".png").toString());
        
    }

    /**
     * Dropping the reference makes the next loadImage for this id read the file again.
     */
    public static void releaseImage(int id)
    {
        images[id] = null;
    }

    /**
     * Runs one loading step and returns the step it reached. Step 0 resets Hero and returns 9, and
     * steps from 10 load the images flagged for the scene. The first step at or past 10 +
     * imageCount loads the map and returns 110. Any exception yields 0.
     */
    public static int handleCommand(int scene, int command)
    {
        try
        {
            // -1 runs every loading step in order, up to the final map load at 110
            if (command == -1)
            {
                int j = 0;
                // Trace with imageCount 5: step 0 returns 9, so j becomes 10; steps 10 to 14 load
                // images; step 15 loads the map and returns 110, and j++ ends the loop. If
                // imageCount exceeds 100, the loop stops before it reaches the map step.
                for (; j <= 110; j++)
                {
                    j = GameMain.handleCommand(scene, j);
                }

                return 110;
            }
            
            if (command == 0)
            {
                Hero.reset();
                return 9;
            }
            
            if (command >= 10 && command < 10 + imageCount)
            {
                int slot = command - 10;
                if (MathUtil.getBit(imageFlags, slot * imageStride + scene))
                {
                    GameMain.loadImage(slot);
                }

                return command;
            }
            
            // Steps below 10 other than 0 and -1 do nothing and come back unchanged.
            if (command < 10 + imageCount)
            {
                return command;
            }
            
            TileMap.loadMap(scene);
            // currentScene changes only after the map has loaded; playBgm and getStatusText index
            // their tables with it.
            currentScene = scene;
            return 110;

        }
        catch (Exception ex)
        {
            return 0;
        }
    }

    private void loadSounds()
    {
        try
        {
            // Cleared first so stopSound and playSound see no current clip.
            playingSound = -1;
            DataInputStream stream = new DataInputStream((getClass()).getResourceAsStream("/res/snd"));
            // The snd format is an unsigned short count, an int that is read and skipped, then the
            // clips back to back.
            int count = stream.readShort() & 0xFFFF;
            GameMain.players = new Player[count];
            GameMain.soundData = new byte[count][];
            stream.readInt();
            for (int i = 0; i < count; i++)
            {
                // Each clip's size comes from soundLengths rather than the stream, so the count
                // may not exceed its seven entries. A larger count throws here, is caught, and
                // leaves the later clips null.
                soundData[i] = new byte[ GameMain.soundLengths[i]];
                // readFully throws at end of stream, and any size mismatch misaligns every later
                // clip, so soundLengths must match the file exactly.
                stream.readFully(GameMain.soundData[i], 0, GameMain.soundData[i].length);
            }

            stream.close();
            return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Plays clip id looping without end (loop count -1); nothing happens when soundEnabled is
     * false.
     */
    public static void playSound(int id, int extra)
    {
        int loopCount = -1;
        if (GameMain.soundEnabled)
        {
            try
            {
                // Asking again for the current clip reuses its Player, restarting it only when it
                // is not already started, for example after stopSound.
                if (id == GameMain.playingSound && GameMain.players[id] != null)
                {
                    if (GameMain.players[id].getState() != Player.STARTED)
                    {
                        GameMain.players[id].setLoopCount(loopCount);
                        GameMain.players[id].start();
                    }
                    return;
                }
                // Switching clips stops and closes the previous Player, so only one Player is live
                // at a time. Its closed reference stays in players until that id is played again.
                GameMain.stopSound();
                if (GameMain.playingSound >= 0 && GameMain.players[GameMain.playingSound] != null)
                {
                    GameMain.players[GameMain.playingSound].close();
                }
                ByteArrayInputStream stream = new ByteArrayInputStream(GameMain.soundData[id]);
                // Ids 0 to 6 are decoded as MIDI, all higher ids as WAV.
                GameMain.players[id] = Manager.createPlayer(stream, id <= 6 ? "audio/midi" : "audio/x-wav");
                GameMain.players[id].realize();
                GameMain.players[id].setLoopCount(loopCount);
                GameMain.players[id].start();
                // playingSound is set only after start succeeds.
                GameMain.playingSound = id;
                stream.close();
                return;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public static void playBgm()
    {
        // For scene 4 bgmMap gives 6, so clip 6 plays as MIDI. Every entry in the shown table is 0
        // or more, so the second test never fails for it, and scenes past the table's end play
        // nothing.
        if (GameMain.currentScene < GameMain.bgmMap.length && GameMain.bgmMap[GameMain.currentScene] >= 0)
            GameMain.playSound( GameMain.bgmMap[ GameMain.currentScene], -1);
        
    }

    /**
     * Stops the current Player without closing it or clearing playingSound, so a later playSound
     * with the same id restarts that Player. Errors from stop are ignored.
     */
    public static void stopSound()
    {
        if (GameMain.playingSound < 0)
        {
            return;
        }

        try
        {
            GameMain.players[ GameMain.playingSound].stop();
            return;
        }
        catch (Exception exception)
        {
            return;
        }
    }

    /**
     * Conditions 0 to 3 require that exact value, 4 accepts 0 or 2, 5 accepts 1 or 3, 6 accepts
     * anything, and any other condition fails. For example, value 2 passes condition 4 but not 5.
     */
    public static boolean matchesCondition(int value, int condition)
    {
        switch (condition)
        {
            case 0:
                if (value == 0)
                {
                    return true;
                } else
                {
                    return false;
                }

            case 1:
                if (value == 1)
                {
                    return true;
                } else
                {
                    return false;
                }

            case 2:
                if (value == 2)
                {
                    return true;
                } else
                {
                    return false;
                }

            case 3:
                if (value == 3)
                {
                    return true;
                } else
                {
                    return false;
                }

            case 4:
                if (value == 0 || value == 2)
                {
                    return true;
                } else
                {
                    return false;
                }

            case 5:
                if (value == 1 || value == 3)
                {
                    return true;
                } else
                {
                    return false;
                }

            case 6:
                return true;
        }
        return false;
    }

    /**
     * Collects into visibleIds the item ids the hero holds (itemCounts above zero) whose itemData
     * field 6 equals type and whose field 9 condition accepts the hero's roleType. Records are 13
     * entries wide, so item 5 uses entries 71 and 74.
     */
    public final void buildVisibleByType(Hero hero, int type)
    {
        // A null hero leaves visibleIds as it was.
        if (hero != null)
        {
            int roleType = hero.roleType;
            int count = 0;
            // Counting first sizes visibleIds exactly, so the second loop must apply the same
            // test. Id 0 is never listed, since both loops start at 1.
            for (int j = 1; j < Hero.itemCounts.length; )
            {
                if (Hero.itemCounts[j] > 0 && GameData.itemData[j * 13 + 6] == type && matchesCondition(roleType, GameData.itemData[j * 13 + 9]))
                {
                    count++;
                }
                j++;
            }
            
            visibleIds = new int[count];
            int idx = 0;
            for (int k = 1; k < Hero.itemCounts.length; )
            {
                if (Hero.itemCounts[k] > 0 && GameData.itemData[k * 13 + 6] == type && matchesCondition(roleType, GameData.itemData[k * 13 + 9]))
                {
                    visibleIds[idx++] = k;
                }
                k++;
            }
            return;
        }
        return;
    }

    /**
     * Unlike buildVisibleByType, this stores record offsets into itemData (id * 13), not ids, so
     * id 7 is stored as 91. Only ids whose record entry 0 is above zero are kept.
     */
    public final void buildVisibleList(Hero hero)
    {
        if (hero != null)
        {
            // stats[31] holds the entry count, the ids follow from index 32
            int count = 0;
            for (int j = 0; j < hero.stats[31]; j++)
            {
                if (GameData.itemData[hero.stats[j + 32] * 13] > 0)
                {
                    count++;
                }
            }
            visibleIds = new int[count];
            int idx = 0;
            for (int k = 0; k < hero.stats[31]; k++)
            {
                int base = hero.stats[k + 32] * 13;
                if (GameData.itemData[base] > 0)
                {
                    visibleIds[idx++] = base;
                }
            }
            return;
        }
        return;
    }

    /**
     * Writes saveStrings as UTF strings into record 1 of its store, adding the record on the first
     * save and overwriting it afterwards. The defaults are the text "null", not null references,
     * so writeUTF accepts them.
     */
    public static void saveTime()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("ZHXSGZTIMESAVE", true);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            DataOutputStream out = new DataOutputStream(stream);
            try
            {
                for (int i = 0; i < GameMain.saveStrings.length; i++)
                {
                    out.writeUTF(GameMain.saveStrings[i]);
                }
            }catch(Exception e)
            {
            	// If a write fails partway, the bytes written so far are still stored below.
            	System.out.println("saveTime error");
            }

            byte[] data = stream.toByteArray();
            try
            {
                if (store.getNumRecords() == 0)
                {
                    store.addRecord(data, 0, data.length);
                } else
                {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally
            {
                // Closing in finally releases the store even when adding or setting the record
                // throws.
                store.closeRecordStore();
            }
        }catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("saveTime error ").append(e.toString()).toString());
        }
    }

    /**
     * Reads record 1 back in the order saveTime wrote it. Opening with create true makes an empty
     * store on first use, and the method then returns at once.
     */
    public static void loadTime()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("ZHXSGZTIMESAVE", true);
            if (store.getNumRecords() == 0)
            {
                store.closeRecordStore();
                return;
            }
            try
            {
                byte data[] = store.getRecord(1);

                ByteArrayInputStream bis = new ByteArrayInputStream(data);

                DataInputStream in = new DataInputStream(bis);

                // A short or broken record stops reading at the failing string: earlier entries
                // are already replaced, later ones keep their values, and the error is ignored.
                for (int i = 0; i < GameMain.saveStrings.length; i++)
                {
                    GameMain.saveStrings[i] = in.readUTF();
                }
            }catch(Exception e){
            	
            }
            store.closeRecordStore();
            return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Each name gets its own store, the name followed by personstate, so name s1 uses
     * s1personstate.
     */
    public static void loadPersonState(String name)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore((new StringBuffer()).append(name).append("personstate").toString(), true);
            if (store.getNumRecords() == 0)
            {
                store.closeRecordStore();
                return;
            }
            try
            {
                byte data[] = store.getRecord(1);

                ByteArrayInputStream bis = new ByteArrayInputStream(data);

                DataInputStream in = new DataInputStream(bis);

                for (int i = 0; i < Hero.personStats.length; i++)
                {
                    for (int j = 0; j < Hero.personStats[i].length; j++)
                    {
                        Hero.personStats[i][j] = in.readShort();
                    }

                    // The inner loop is bounded by the length of personPoints (its row count)
                    // while it indexes row i, in exactly the same way as the writer, so the two
                    // stay in step.
                    for (int j = 0; j < Hero.personPoints.length; j++)
                    {
                        Hero.personPoints[i][j] = in.readByte();

                        Hero.personSkillLevels[i][j] = in.readByte();
                    }
                }

                // darkness and progress are read only after every person, matching the writer's
                // order.
                GameScreen.darkness = in.readBoolean();

                Hero.progress = in.readInt();


            }catch(Exception e)
            {
                // After a read failure, the fields read so far keep their new values and the rest
                // keep their old ones; the store is still closed below.
                System.out.println("loadPersonState error");
            }
            store.closeRecordStore();

        }
        catch (Exception e)
        {
            System.out.println("loadPersonState error");
            e.printStackTrace();
        }
    }

    /**
     * Must write fields in exactly the order loadPersonState reads them, because the record
     * carries no tags or lengths.
     */
    public static void savePersonState(String name)
    {
        try
        {

            // Layout per person: all stats as shorts, then skill and level bytes in pairs. The
            // darkness flag and progress int come after all persons.
            RecordStore store = RecordStore.openRecordStore((new StringBuffer()).append(name).append("personstate").toString(), true);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            DataOutputStream out = new DataOutputStream(stream);
            try
            {
                for (int i = 0; i < Hero.personStats.length; i++)
                {
                    for (int j = 0; j < Hero.personStats[i].length; j++)
                    {
                        // writeShort keeps the low 16 bits and the loader reads them back signed,
                        // so values outside -32768 to 32767 do not survive.
                        out.writeShort( Hero.personStats[i][j]);
                    }

                    for (int j = 0; j < Hero.personPoints.length; j++)
                    {
                        // Both values are cut to their low 8 bits and read back signed, giving a
                        // range of -128 to 127.
                        out.writeByte(Hero.personPoints[i][j]);

                        out.writeByte(Hero.personSkillLevels[i][j]);
                    }
                }

                out.writeBoolean( GameScreen.darkness);
                out.writeInt(Hero.progress);
            }catch(Exception e)
            {
                System.out.println("savepersonstate error");
            }


            // If a write failed above, the partial bytes are still stored.
            byte[] data = stream.toByteArray();
            try
            {
                if (store.getNumRecords() == 0)
                {
                    store.addRecord(data, 0, data.length);
                } else
                {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally
            {
                store.closeRecordStore();
            }
        }
        catch (Exception e)
        {
            System.out.println((new StringBuffer()).append("savepersonstate error ").append(e.toString()).toString());
        }
    }

    /**
     * Builds a one-line status: level, a label, the local date and time, then the current scene's
     * name. Level 7 shows as 07, while 123 stays 123.
     */
    public static String getStatusText()
    {
        String status = "";
        Hero hero = Hero.getHero(0, 0);
        int level = hero.getStat(0);
        String levelText = null;
        if (level < 10)
            levelText = (new StringBuffer()).append("0").append(level).toString();
        else
            levelText = (new StringBuffer()).append("").append(level).toString();

        status = (new StringBuffer()).append(status).append("Lv:").append(levelText).toString();
        String timeText = "";
        // timeText is still empty here, so this appends only the label; the real time is appended
        // below.
        status = (new StringBuffer()).append(status).append("  \u65F6\u95F4:").append(timeText).toString();
        TimeZone timeZone = TimeZone.getDefault();
        Calendar date = Calendar.getInstance(timeZone);
        // Calendar field 2 is MONTH, counted from 0, hence the +1; fields 5, 11 and 12 are
        // DAY_OF_MONTH, HOUR_OF_DAY and MINUTE. Each is padded to two digits, so March 9 at 14:05
        // gives 03-09  14:05.
        String month = String.valueOf(date.get(2) + 1);
        if (month.length() < 2)
            month = (new StringBuffer()).append("0").append(month).toString();
        String day = String.valueOf(date.get(5));
        if (day.length() < 2)
            day = (new StringBuffer()).append("0").append(day).toString();
        String hour = String.valueOf(date.get(11));
        if (hour.length() < 2)
            hour = (new StringBuffer()).append("0").append(hour).toString();
        String minute = String.valueOf(date.get(12));
        if (minute.length() < 2)
            minute = (new StringBuffer()).append("0").append(minute).toString();
        timeText = (new StringBuffer()).append(month).append("-").append(day).append("  ").append(hour).append(":").append(minute).toString();
        status = (new StringBuffer()).append(status).append(timeText).toString();
        // sceneNames is indexed by currentScene, so a map must have loaded first.
        status = (new StringBuffer()).append(status).append("t\u573A\u666F:").append(GameMain.sceneNames[GameMain.currentScene]).toString();
        return status;
    }

    public static boolean debugEnabled = false;
    public static boolean autoSaveEnabled = true;
    public static boolean flying = false;

    static final short startPositions[][] = {
        {
            0, 0, 3, 138, 203
        }, {
            16, 0, 3, 381, 574
        }
    };

    /**
     * Names read by getStatusText, one per scene number.
     */
    private static String sceneNames[] = {
        "\u5929\u754c", "\u4f20\u9001\u53f0", "\u7eed\u547d\u6c60", "\u67f4\u6851\u57ce",
        "\u590f\u53e3\u90ca\u5916", "\u4e54\u5e9c\u9662\u843d", "\u5434\u4faf\u738b\u5e9c",
        "\u9131\u9633\u6e56\u90fd\u7763\u5e9c", "\u90fd\u7763\u5e9c\u5927\u5802", "\u90fd\u7763\u5e9c\u5367\u623f",
        "\u738b\u5e9c\u8bae\u4e8b\u5385", "\u67f4\u6851\u94c1\u5320\u94fa", "\u5927\u4e54\u5367\u623f",
        "\u5de8\u7075\u8c37\u90ca\u5916", "\u5de8\u7075\u8c37", "\u5de8\u7075\u8c37\u5e95",
        "\u4e54\u5e9c\u5367\u623f", "\u4e54\u5e9c\u5ba2\u5385", "\u9131\u9633\u6e56\u90ca\u5916",
        "\u67f4\u6851\u897f\u60ac\u5d16", "\u9131\u9633\u6e56\u5367\u623f", "\u9131\u9633\u6e56\u8bae\u4e8b\u5385",
        "battle", "\u9131\u9633\u897f\u90ca", "\u8239\u575e", "\u90fd\u7763\u5e9c\u82b1\u56ed",
        "\u67f4\u6851\u5357\u90ca", "\u8d64\u58c1\u6c5f\u4e1c", "\u9752\u9f99\u6cd5\u9635",
        "\u9752\u9f99\u9635\u773c", "\u7384\u6b66\u6cd5\u9635", "\u6731\u96c0\u9635\u773c",
        "\u6731\u96c0\u6cd5\u9635", "\u7384\u6b66\u9635\u773c", "\u767d\u864e\u6cd5\u9635",
        "\u767d\u864e\u9635\u773c", "\u5c01\u5370\u4e4b\u5730", "\u70c8\u7130\u7a9f\u5bc6\u90531", "\u7960\u5802",
        "\u70c8\u7130\u7a9f\u6d1e\u7a74", "\u7f25\u7f08\u6e56", "\u7960\u5802", "\u7f25\u7f08\u8c37",
        "\u5357\u90ca\u6843\u6797", "\u9131\u9633\u6e56\u4e66\u623f", "\u5b59\u6743\u5367\u623f",
        "\u67f4\u6851\u9152\u9986", "\u67f4\u6851\u5ba2\u6808", "\u67f4\u6851\u836f\u5e97",
        "\u67f4\u6851\u94c1\u5320\u94fa", "\u67f4\u6851\u4e07\u82b1\u697c", "\u67f4\u6851\u8d4c\u573a",
        "\u67f4\u6851\u8d75\u5e9c", "\u67f4\u6851\u5317\u6c11\u5b85", "\u67f4\u6851\u5357\u6c11\u5b85",
        "\u67f4\u6851\u6c11\u5b85", "\u6c5f\u4e0a", "\u8d64\u58c1", "\uff1f\uff1f\uff1f",
        "\u66f9\u64cd\u8425\u5e10", "\u5149\u660e\u9876\u5ba2\u623f", "\u795e\u9f99\u8c37",
        "\u7eff\u7af9\u6797\u5c94\u8def\u53e3", "\u6e14\u592b\u6c60\u5858", "\u6a35\u592b\u7af9\u82d1",
        "\u8015\u592b\u7530\u56ed", "\u676d\u5dde\u91ce\u5916", "\uff1f\uff1f\uff1f", "\uff1f\uff1f\uff1f",
        "\u5927\u7406\u8d4c\u573a", "\uff1f\uff1f\uff1f", "\uff1f\uff1f\uff1f", "\uff1f\uff1f\uff1f",
        "\uff1f\uff1f\uff1f"
    };

    public static String hintTexts[] = {
        "\u6218\u6597\u5546\u5e97\u53ef\u8d2dr\u9ad8\u6548\u836f\u54c1g",
        "\u5347\u7ea7\u83b7\u5f97\u6f5c\u80fd\u53efr\u4fee\u70bc\u5185\u529fg",
        "r\u53ec\u5524\u795e\u517d\u53ef\u98de\u884c\u5e76\u4e14\u4e0d\u9047\u654cg",
        "\u6309r*\u53f7\u952eg\u53ef\u5207\u6362r\u5fa1\u795e\u517d\u98de\u884cg",
        "\u6309r7\u952eg\u53ef\u67e5\u770br\u4efb\u52a1\u63d0\u793ag",
        "\u4f69\u6234r\u9970\u54c1g\u53ef\u63d0\u9ad8r\u653b\u9632g\u53car\u66b4\u51fbg",
        "r\u7279\u7ea7\u88c5\u5907g\u53ef\u63d0\u9ad8r\u653b\u9632g\u53car\u66b4\u51fbg",
        "r\u5173\u95ed\u97f3\u4e50g,\u6e38\u620f\u53ef\u66f4\u987a\u7545"
    };

    static final String flyErrorTexts[] = {
        "\u573a\u666f\u4e0d\u652f\u6301\u98de\u884c", "\u5ba4\u5185\u4e0d\u53ef\u98de\u884c",
        "\u5267\u60c5\u672a\u5f00\u542f", "\u4e0a\u53e4\u795e\u517d\u4e0d\u5728\u961f\u4f0d\u4e2d"
    };

    static byte sceneTypes[] = {
        -1, -1, -1, -1, 2, -1, -1, -1, 1, 1, 1, 1, 1, -1, -1, -1, 1, 1, -1, -1, 1, 1, -1, -1, 1, -1,
        -1, -1, 3, 3, 3, 3, 3, 3, 3, 3, 0, -1, -1, -1, 3, 3, 3, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0,
        0, 0, 0, 0, 0, -1, -1, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    static byte sceneBattleMaps[] = {
        22, -1, 22, -1, 22, -1, -1, -1, -1, -1, -1, -1, 22, 22, 22, 22, -1, -1, -1, 22, -1, -1, -1, 22,
        -1, -1, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, -1, 22, 22, -1, -1, 22, 22, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, 22, 22, 22, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1
    };

    /**
     * Passed whole to GameCanvas.initTouchLayout in init.
     */
    public static short touchLayouts[][] = {
        {514, 0, -30, 30, 0, 16389, 4626, -30, -30, 0, 0, 16390},
        {12850, -80, -50, -35, 0, 16386, 12850, 35, -50, 80, 0, 16387, 12850, -35, -50, 35, 0, 16388},
        {0, 0, 0, 50, 30, 16386, 4112, -50, 0, 0, 30, 16387, 514, 0, -30, 50, 0, 16389, 4626, -50, -30, 0, 0, 16390},
        {514, 0, -30, 30, 0, 16389}, {4626, -50, -30, 0, 0, 16390, 530, 0, -60, 0, 0, 16388}
    };

    /**
     * Rows of two values handed to GameCanvas.setKeyBinding by index in init.
     */
    private static int keyBindings[][] = {
        {50, 16384}, {56, 16385}, {52, 16386}, {54, 16387}, {53, 16388}
    };

    static Image logoImage;
    static Image lastImage;
    static Image moreGameImage;
    static int promptKind = 0;
    static String texts[];
    /**
     * Scratch buffer for loadTexts; its 512 chars cap each text's length.
     */
    private static char charBuffer[] = new char[512];
    /**
     * Set from cfg in init and used as the loop bound of loadSheets.
     */
    private static int sheetCount;
    static SpriteSheet sheets[];
    static BitmapFont fonts[];
    static int imageCount;
    static Image images[];
    /**
     * Bit table of imageCount rows by imageStride bits, read by handleCommand.
     */
    static int imageFlags[];
    static int imageStride;
    /**
     * Stays -1 until handleCommand loads a map.
     */
    static int currentScene = -1;
    // Set true, the typeId 0 sprite moves without its minX..maxY clamp (Sprite.updatePosition).
    static boolean boundsDisabled;
    // Set true, TileMap centres the view on GameScreen.viewX/viewY (from the view's minimum)
    // instead of on its focus sprite.
    static boolean cameraOverride;
    // Set true, TileMap draws black instead of the sprites.
    static boolean screenBlanked;
    /**
     * Byte size of each clip in /res/snd, in order; loadSounds reads exactly this many bytes per
     * clip.
     */
    private static int soundLengths[] = {
        2528, 3946, 7707, 9946, 3027, 753, 8135
    };
    /**
     * Clip id per scene number, read by playBgm.
     */
    private static byte bgmMap[] = {
        2, 0, 3, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 6, 6, 6, 0, 0, 0, 0, 3, 0, 0, 6, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    static boolean soundEnabled;
    /**
     * Set by loadSounds and playSound; only the entry at playingSound is expected to be live.
     */
    private static Player players[];
    private static byte soundData[][];
    private static int playingSound;
    /**
     * Filled by buildVisibleByType with item ids, or by buildVisibleList with record offsets.
     */
    public int visibleIds[];
    static int heroIndex;
    /**
     * Three entries saved and restored by saveTime and loadTime in index order.
     */
    public static String saveStrings[] = {
        "null", "null", "null"
    };
    public static int saveSlot;
}
