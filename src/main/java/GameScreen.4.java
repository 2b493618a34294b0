import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Drawable, Renderable {

    static Screen loader;
    static int maxLineWidth = 0;
    static int counter = 0;
    static int defaultLevel = 3;
    static  int      cursorRow2;
    static  int      cursorY2;
    public static int gameState2;
    public static int focusIndex;
    public static int frameCount;
    public static boolean firstFrame;
    public static int elapsedTime;
    public static int lives;
    public static int counter2;
    public static int heroDir;
    public static boolean jumpFlag;
    public static boolean finished;
    public static int itemCount;
    public static int visibleRows;
    public static int subState;
    public static int ammo;
    public static int blinkOffset;
    public static final int[] keyCodes;
    public static final int[] defaultSettings;
    static int lastY;
    static int flagF;
    static int cinematicCount;
    static short[] cinematicIds;
    static byte[] fontData;
    static int backgroundCount;
    static short[] shadowWidths;
    static byte[] scriptData;
    static boolean[] backgroundActive;
    static int[] pixelBuffer;
    static byte[] paletteData;
    static byte[] bitmapData;
    static int[] colorTable;
    static int[] offsetTable;
    static int[] scriptEnd;
    static int[] deltaX;
    static int[] deltaY;
    static Sprite[] cinematicActors;
    static Sprite[] cinematicObjects;
    static int activeCount;
    static int activeStart;
    static boolean cinematicFound;
    static short[] glyphWidths;
    static int fpsVisible;
    public static int arrowY;
    public static boolean introDone;
    public static Actor spriteSheets[];
    public static boolean canMove;
    public static int flagBits;
    public static Image iconCoin;
    public static Image fadeInImage;
    public static Image darkImage;
    public static int bossPhase;
    public static int bonus;
    public static int currentTrack;
    public static int timer;
    public static int lightLevel;
    public static int shakeTimer;
    public static int shakeAmount;
    public static int bestTime;
    public static int gameState;
    public static int levelIndex;
    public static Sprite armorStyle;
    public static int moveCount;
    public static boolean hasBonus;
    public static byte flags[];
    public static int mapWidth;
    public static String creditsText2;
    public static short lineWidths[];
    public static int lineSpacing;
    static boolean lastFlag;
    static int lastTable[];
    static boolean cacheReady;
    public static int bufferD;
    public static int bufferE;
    public static int bufferF;
    static int cacheMap[];

    private static void loadProgress()
    {
        boolean v=false;
        flags=BaseCanvas.loadRecord("FarCry2_v021");
        if(flags==null)
        {
            // hasBonus is set so this first save writes only the defaults and volume, not the
            // stats block.
            createDefaultSave();
            hasBonus = true;
            saveProgress();
        }
        else{
            // Save layout: byte 0 a setting checked against defaultSettings, 1 sound, 2 volume, 8
            // moveCount. Bytes 24-27, 41-44, 45-48 and 60-63 hold big-endian ints.
            Engine.setVolume(flags[2]);
            if(!hasBonus){
                bossPhase=bonus=(flags[24]&0xFF)<<24|(flags[25]&0xFF)<<16|(flags[26]&0xFF)<<8|(flags[27]&0xFF);
                int dat=((flags[41]&0xFF)<<24)|((flags[42]&0xFF)<<16)|((flags[43]&0xFF)<<8)|((flags[44]&0xFF));
                unpackSaveWord(dat);
                lightLevel=timer=(flags[45]&0xFF)<<24|(flags[46]&0xFF)<<16|(flags[47]&0xFF)<<8|(flags[48]&0xFF);
                // A signed byte, so a moveCount above 127 comes back negative.
                moveCount=(int)flags[8];
                flagBits=(flags[60] & 0xFF) << 24 | (flags[61] & 0xFF) << 16 | (flags[62] & 0xFF) << 8 | (flags[63] & 0xFF);
            }
        }
        // An unknown byte-0 value falls back to the first default setting.
        for(int i=0;i<defaultSettings.length;i++)
        {
            if(defaultSettings[i]==flags[0])
            {
                v=true;
                break;
            }
        }
        if(!v){
            flags[0]=(byte)defaultSettings[0];
        }
    }

    private static void writeSaveByte(int i, int v)
    {
        byte[] data;
        // This reads and writes the stored record, not flags. A later saveProgress writes flags
        // over the record and drops this change unless flags holds it too.
        data=BaseCanvas.loadRecord("FarCry2_v021");
        data[i]=(byte)v;
        BaseCanvas.saveRecord("FarCry2_v021",data);
    }

    private static void updatePlayerState()
    {
        if(armorStyle==null)
        {
            return;
        }
        int dat;
        dat=((flags[41]&0xFF)<<24)|((flags[42]&0xFF)<<16)|((flags[43]&0xFF)<<8)|((flags[44]&0xFF));
        unpackSaveWord(dat);
        // Reads the armor's stat back from the shared table that unpackSaveWord just filled.
        armorStyle.stats[2]=Sprite.sharedStats[armorStyle.stats[0]];
        if(armorStyle.stats[2]<=0)
        {
            armorStyle.die();
        }
        armorStyle.extraStats[1]=Sprite.sharedStats[2];
        if(armorStyle.extraStats[1]>0)
        {
            armorStyle.extraStats[4]=0;
            armorStyle.extraStats[3]=0;
        }
    }

    // Resets the save to its defaults but keeps the first 7 bytes
    private static void saveHeaderSafely()
    {
        byte[] saveObj=null;
        try{
            saveObj=new byte[7];
            for(int i=0;i<7;i++)
            {
                saveObj[i]=flags[i];
            }
            createDefaultSave();
            for(int i=0;i<7;i++)
            {
                flags[i]=saveObj[i];
            }
            hasBonus=true;
            saveProgress();
            hasBonus=false;
            loadProgress();
        }catch(Exception e)
        {
        }
    }

    private static void saveProgress()
    {
        int dat;
        try{
            flags[2]=(byte)Engine.volume;
            if(!hasBonus)
            {
                dat = packSaveWord();
                flags[41] = (byte)(dat >>> 24);
                flags[42] = (byte)(dat >>> 16);
                flags[43] = (byte)(dat >>> 8);
                flags[44] = (byte)(dat & 0xff);
                flags[45] = (byte)(lightLevel >>> 24);
                flags[46] = (byte)(lightLevel >>> 16);
                flags[47] = (byte)(lightLevel >>> 8);
                flags[48] = (byte)(lightLevel & 0xff);
                flags[24] = (byte)(bonus >>> 24);
                flags[25] = (byte)(bonus >>> 16);
                flags[26] = (byte)(bonus >>> 8);
                flags[27] = (byte)(bonus & 0xff);
                // bossPhase is kept equal to the saved bonus, as loadProgress sets it.
                bossPhase = bonus;
                flags[8] = (byte)moveCount;
                flags[60] = (byte)(flagBits >>> 24);
                flags[61] = (byte)(flagBits >>> 16);
                flags[62] = (byte)(flagBits >>> 8);
                flags[63] = (byte)(flagBits);
            }
            // A failed save is silently ignored.
            BaseCanvas.saveRecord("FarCry2_v021", flags);
        }catch(Exception e)
        {
        }
    }

    // Packs stats 5, 10/4, 2, 8 and 11 into one int, highest bits first
    private static int packSaveWord()
    {
        if(Sprite.sharedStats==null||armorStyle==null||armorStyle.stats==null)
        {
            // -1 means there is nothing to pack; unpackSaveWord treats -1 as nothing to restore.
            return -1;
        }
        int dat;
        // The armor's current stat is copied into the shared table first, so the packed word holds
        // the live value.
        Sprite.sharedStats[armorStyle.stats[0]]=armorStyle.stats[2];
        // Stats are packed as stat 5 at bit 21 and up, stat 10 divided by 4 in bits 12 to 20, then
        // stat 2, 8 and 11 in 4 bits each. Example: stats 5=3, 10=100, 2=5, 8=2, 11=7 give 1561,
        // then 24981, 399698 and 6395175.
        dat=Sprite.sharedStats[5]<<9|Sprite.sharedStats[10]/4;
        dat=dat<<4|Sprite.sharedStats[2];
        dat=dat<<4|Sprite.sharedStats[8];
        dat=dat<<4|Sprite.sharedStats[11];
        return dat;
    }

    private static void unpackSaveWord(int dat)
    {
        if(armorStyle == null || dat==-1)
        {
            return;
        }
        // Each 4-bit field only holds 0 to 15, and stat 10 divided by 4 must stay below 512, or it
        // spills into the next field. Stat 10 comes back as a multiple of 4, so 102 returns as
        // 100.
        Sprite.sharedStats[11]=dat&0xf;
        Sprite.sharedStats[8]=(dat>>4)&0xf;
        Sprite.sharedStats[2]=(dat>>8)&0xf;
        Sprite.sharedStats[5]=(dat>>21);
        // The stat 5 bits are taken away instead of masked off. With 6395175 this gives 1561 -
        // 1536 = 25, times 4 = 100.
        Sprite.sharedStats[10]=((dat>>12)-(Sprite.sharedStats[5]<<9))*4;
    }

    private static void drawSpriteText(int i,int j,String s,int k,int l,int i1)
    {
        // lastFlag uses the system font colored from lastTable; otherwise the sprite sheet's
        // bitmap font with palette j.
        if(lastFlag)
        {
            BaseCanvas.setColor(lastTable[j]);
            BaseCanvas.drawString(s,k,l,i1);
        }else{
            spriteSheets[i].setPalette(j);
            drawText(spriteSheets[i],BaseCanvas.graphics,s,k,l,i1);
        }
    }

    private static void drawSpriteFrame(int i,int j,int k,int l,int i1)
    {
        spriteSheets[i].setPalette(j);
        drawWrappedLines(spriteSheets[i],BaseCanvas.graphics,creditsText2,lineWidths,k,l,mapWidth,lineSpacing,i1);
    }

    private static void fillBlack(Graphics graphics)
    {
        graphics.setColor(0x000000);
        graphics.fillRect(0,0,BaseCanvas.screenWidth(),BaseCanvas.screenHeight());
    }

    private static void fadeOutFrame(Graphics graphics)
    {
        // Mode 6 counts the alpha up toward 255 and mode 5 counts it down. Example: with
        // bufferF=10 and bufferE=10, mode 5 starts at 255 and mode 6 at 0. bufferF must not be
        // zero.
        int alpha=0xff*(bufferD==6?bufferF-bufferE:bufferE)/bufferF;
        bufferE--;
        alpha<<=24;
        if(cacheMap==null)
        {
            cacheMap=new int[BaseCanvas.screenWidth()*8];
        }
        // The translucent black is drawn in 8-row strips so the buffer only needs width*8 pixels.
        for(int i=0;i<BaseCanvas.screenWidth()*8;i++)
        {
            cacheMap[i]=alpha;
        }
        for(int i=0;i<BaseCanvas.screenHeight();i+=8)
        {
            graphics.drawRGB(cacheMap,0,BaseCanvas.screenWidth(),0,i,BaseCanvas.screenWidth(),8,true);
        }
        // When the countdown reaches zero the transition ends.
        if(bufferE==0)
            bufferD=-1;
    }

    private static void drawTransition(Graphics graphics)
    {
        switch(bufferD)
        {

            // Mode 0 ends at once, mode 1 paints black every frame, modes 5 and 6 fade; other
            // modes draw nothing.
            case 0: // '\0'
                bufferD = -1;
                break;

            case 1: // '\001'
                fillBlack(graphics);
                break;

            case 6: // '\006'
            case 5: // '\005'
                fadeOutFrame(graphics);
                break;
        }
    }

    private static void drawProgressBar(int i, int j)
    {
        BaseCanvas.setColor(0);
        BaseCanvas.fillRect(100, 15, 40, 8);
        BaseCanvas.setColor(0xff00);
        // The green part is 40*i/j pixels wide, e.g. i=3 and j=4 give 30. j must not be zero.
        BaseCanvas.fillRect(100, 15, 40 * i / j, 8);
        BaseCanvas.setColor(0xffffff);
        BaseCanvas.drawRect(100, 15, 40, 8);
    }

    private static void createOverlayImages()
    {
        int[] bufferA=new int[625];
        int[] bufferB=new int[6400];
        int[] bufferC=new int[625];
        int bufferIndex=0;
        int jx=0;
        int jy=0;
        for (int i = 0; i < 25; i++)
        {
            for (int i2 = 0; i2 < 25; i2++)
            {
                // Two 25x25 black tiles: alpha 0x11 for darkImage and alpha 0x99 for iconCoin.
                bufferC[bufferIndex] = 0x11000000;
                bufferA[bufferIndex++] = 0x99000000;
            }
        }
        int idx=0;
        for(int i2=0;i2<80;i2++)
        {
            jy=i2-40;
            for(int i3=0;i3<80;i3++)
            {
                jx=i3-40;
                // Inside radius 40 the pixels are white with zero alpha, so the disc is a
                // see-through hole. Row 40 and column 40 stay dark and form a crosshair.
                if(jy*jy + jx*jx<1600&&(!(i2>39&&i2<41)&&!(i3>39&&i3<41)))
                {
                    bufferB[idx++]=0xffffff;
                    continue;
                }
                bufferB[idx++]=0x99000000;
            }
        }
        darkImage=Image.createRGBImage(bufferC,25,25,true);
        iconCoin=Image.createRGBImage(bufferA,25,25,true);
        fadeInImage=Image.createRGBImage(bufferB,80,80,true);
    }

    private static void drawScene(int cx, int cy)
    {
        // canMove gives one full white frame, then clears itself.
        if (canMove)
        {
            canMove=false;
            BaseCanvas.setColor(0xffffff);
            BaseCanvas.fillRect(0,0,BaseCanvas.screenWidth(),BaseCanvas.screenHeight());
        }
            int dy;
            int jy;
            BaseCanvas.drawImage(fadeInImage, cx, cy, 3);
            if(Sprite.aiming)
            {
                if(armorStyle.stats[0]==11)
                    spriteSheets[9].drawFrame(BaseCanvas.graphics, 222, cx, cy, 0);
                else
                    spriteSheets[9].drawFrame(BaseCanvas.graphics, 195, cx, cy, 0);
            }
            else
            if((System.currentTimeMillis() & 512L) != 0L)
                spriteSheets[9].drawFrame(BaseCanvas.graphics, 196, cx, cy, 0);
            // The 0x99 tiles darken everything outside the 80-pixel spotlight. Rows above it are
            // bottom-anchored and rows below it top-anchored, so none overlap the hole.
            for(int i = 0; i < BaseCanvas.screenWidth(); i += 25)
            {
                dy = cy - 40;
                for(; dy > 0; dy -= 25)
                    BaseCanvas.drawImage(iconCoin, i, dy, 36);

            }

            for(int i = 0; i < BaseCanvas.screenWidth(); i += 25)
            {
                dy = cy + 40;
                for(; dy < BaseCanvas.screenHeight(); dy += 25)
                    BaseCanvas.drawImage(iconCoin, i, dy, 20);

            }

            // The clip keeps the side tiles inside the spotlight's 80-pixel band. The left side is
            // right-anchored at cx-40 and works outward.
            BaseCanvas.graphics.setClip(0, cy - 40, BaseCanvas.screenWidth(), 80);
            for(int i = cx - 40; i > 0; i -= 25)
            {
                for(dy = cy - 40; dy < cy + 40; dy += 25)
                    BaseCanvas.drawImage(iconCoin, i, dy, 24);

            }

            for(int i = cx + 40; i < BaseCanvas.screenWidth(); i += 25)
            {
                for(dy = cy - 40; dy < cy + 40; dy += 25)
                    BaseCanvas.drawImage(iconCoin, i, dy, 20);

            }

            BaseCanvas.graphics.setClip(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
            if(!Sprite.hintHidden)
            {
                int i = 16;
                jy=270;
                if(flags[0] == 10)
                    i = 5;
                drawText2(spriteSheets[3], BaseCanvas.graphics, GameScreen.lookupText(247),120 + i, jy, 3);
            }

    }

    public static void setViewOffset(int dx, int dy)
    {
        // dy goes to shakeTimer and dx to shakeAmount.
        shakeTimer = dy;
        shakeAmount = dx;
        bestTime = BaseCanvas.random(0, 4);
    }

    public static void clipToRegion(int region[])
    {
        Sprite o=Sprite.first;
        while(o != null)
        {
            // Bounds are left, top, right, bottom. Only the first matching sprite is drawn,
            // clipped to the overlap, with right and bottom made inclusive by the -1.
            if(region[3] <= o.screenBounds[3] && region[3] >= o.screenBounds[1] && region[0] <= o.screenBounds[2] && region[2] >= o.screenBounds[0])
            {
                drawTileRegion(region[0] > o.screenBounds[0] ? region[0] : o.screenBounds[0], region[1] > o.screenBounds[1] ? region[1] : o.screenBounds[1], (region[2] < o.screenBounds[2] ? region[2] : o.screenBounds[2]) - 1, (region[3] < o.screenBounds[3] ? region[3] : o.screenBounds[3]) - 1);
                o=null;
                break;
            }
            o = o.next;
        }

    }
    private static void updateRegionBounds()
    {
        Sprite o=Sprite.first;
        // Screen bounds are world bounds minus the scroll, so this must run after scrolling and
        // before clipToRegion.
        int i=Engine.scrollX(1);
        int j=Engine.scrollY(1);
        while(o!=null)
        {
            o.screenBounds[0]=o.worldBounds[0]-i;
            o.screenBounds[1]=o.worldBounds[1]-j;
            o.screenBounds[2]=o.worldBounds[2]-i;
            o.screenBounds[3]=o.worldBounds[3]-j;
            o=o.next;
        }
    }
    private static void setSoundOn(boolean f)
    {
        flags[1]=(byte)(f?1:0);
    }
    private static boolean isSoundOn()
    {
        if(flags[1]==1)
            return true;
        return false;
    }
    static void playTrack(int i, int j, boolean flag)
    {
        playTrackInternal(i, j, flag,3);
    }

    static void playTrackInternal(int channel, int trackId, boolean loop, int priority)
    {
        try
        {
            // A channel that is already playing is not restarted, except track 7 on channel 0.
            if(Engine.isPlaying(1) && channel == 1 || Engine.isPlaying(0) && channel == 0)
            {
                if(channel != 0 || trackId != 7)
                {
                    return;
                }
            }
        }
        catch(Exception e) { }

        // Track 2 does not replace the remembered channel 0 track.
        if(channel == 0 && trackId != 2)
        {
            currentTrack = trackId;
        }
        // Only track 0 can loop; every other track plays once.
        if(trackId != 0)
        {
            loop = false;
        }
        try
        {
            if(isSoundOn())
            {
                int times = loop ? 0 : 1;
                Engine.play(channel, trackId,times , 100, priority);
                if(channel == 0)
                    flagF = loop? trackId : -1;
            }
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
    }

    private static void stopChannel(int i)
    {
        if (isSoundOn())
        {
            Engine.stop(i);
            if(i == 0)
                flagF = -1;
        }
    }
    private static void pauseChannel(int i)
    {
        if (isSoundOn())
        {
            Engine.pause(i);
        }
    }
    private static void resumeChannel(int i)
    {
        if (isSoundOn())
        {
            Engine.resume(i);
        }
    }

    private static void playIntroCue()
    {
        playTrack(1, 8, false);
    }

    private static void playOutroCue()
    {
        playTrack(1, 7, false);
    }

    private static void playRetryCue()
    {
        playTrack(1, 7, false);
    }

    private static void updateTrackFade()
    {
        // After a resume, music waits 1250 frameDelta units, then lastY goes to -5000. While it is
        // negative, playback is retried each frame until channel 0 plays or the time runs out.
        if(BaseCanvas.resumed && flagF >= 0 && !introDone)
            lastY=1250;
        if(lastY > 0)
        {
            lastY -= BaseCanvas.frameDelta;
            if(lastY <= 0)
            {
                lastY=-5000;
                playTrack(0, flagF, true);
            }
        }
        else
        if(lastY < 0)
        {
            lastY += BaseCanvas.frameDelta;
            if(lastY >= 0)
                lastY = 0;
            else
            {
                try
                {
                    if(Engine.isPlaying(0))
                        lastY = 0;
                    else
                        playTrack(0, flagF, true);
                }
                catch(Exception e) { }
            }
        }
        Engine.update();
    }
    private static void loadCinematicData(byte[] data)
    {
        // index is a short, so cinematic data past 32767 bytes wraps the offsets negative.
        short index = 0;
        backgroundCount = 0;
        index++;
        cinematicCount = data[0] & 0xff;
        cinematicIds = new short[cinematicCount];
        fontData = new byte[cinematicCount];
        for(int i = 0; i < cinematicCount; i++)
        {
            // Track header is a 16-bit little-endian id followed by one cue-count byte. That byte
            // is signed, so a count above 127 reads as negative.
            cinematicIds[i] = (short)((data[index + 1] & 0xff) << 8 | data[index] & 0xff);
            index += 2;
            fontData[i] = data[index++];
            backgroundCount += fontData[i];
        }

        shadowWidths = new short[backgroundCount + 1];
        backgroundActive = new boolean[backgroundCount];
        pixelBuffer = new int[backgroundCount];
        bitmapData = new byte[backgroundCount];
        paletteData = new byte[backgroundCount];
        colorTable = new int[backgroundCount];
        offsetTable = new int[backgroundCount];
        scriptEnd = new int[backgroundCount];
        deltaX = new int[backgroundCount];
        deltaY = new int[backgroundCount];
        cinematicActors = new Sprite[backgroundCount];
        cinematicObjects = new Sprite[backgroundCount];
        scriptData = data;
        int v2 = 0;
        for(int i = 0; i < cinematicCount; i++)
        {
            for(int j = 0; j < fontData[i]; j++)
            {
                // Each cue records its start offset here, and one extra end entry is added after
                // the loop, so cue i spans shadowWidths[i] up to shadowWidths[i+1].
                shadowWidths[v2] = index;
                bitmapData[v2] = data[index];
                paletteData[v2] = data[index + 1];
                index += 2;
                // Cue types 2 and 3 carry an extra 2-byte id after the type and flag bytes.
                if(bitmapData[v2] == 2 || bitmapData[v2] == 3)
                    index += 2;
                int v4 = (short)((data[index + 1] & 0xff) << 8 | data[index] & 0xff);
                index += 2;
                for(int k = 0; k < v4; k++)
                {
                    index += 2;
                    int v5 = data[index++];
                    // Skip the argument bytes of each script command
                    for(int l = 0; l < v5; l++)
                    {
                        int v7;
						switch((v7 = data[index++]))
                        {
                            case 11: index += 4; break;
                            case 12: index += 4; break;
                            case 13: index += 5; break;
                            case 21: index += 4; break;
                            case 23: index += 4; break;
                            case 24: index += 4; break;
                            case 31: index += 4; break;
                            case 34: index += 4; break;
                            case 36: index += 8; break;
                            case 38: index += 4; break;
                            case 41: index += 4; break;
                            case 43: index += 4; break;
                            case 44: index += 4; break;
                            case 50: index += 4; break;
                            case 51: index += 4; break;
                            case 52: index += 4; break;
                            case 56: index += 4; break;
                            case 58: index += 4; break;
                            case 64: index += 4; break;
                            case 72: index += 4; break;
                            case 73: index += 4; break;
                            case 74: index += 4; break;
                            case 75: index += 4; break;
                            case 76: index += 4; break;
                            case 77: index += 4; break;
                            case 79: index += 4; break;
                            case 80: index += 4; break;
                            case 55: index += 10;break;
                            case 57: index += 8; break;
                            case 59: index += 8; break;
                            case 60: index += 6; break;
                            case 61: index += 6; break;
                            case 63: index += 8; break;
                            case 66: index += 6; break;
                            case 71: index += 6; break;
                            case 78: index += 6; break;
                            case 82: index += 6; break;
                            case 83: index += 6; break;
                            case 84: index += 6; break;
                            case 53: index += 2; break;
                            case 54: index += 2; break;
                            case 62: index += 2; break;
                            case 65: index += 2; break;
                            case 69: index += 2; break;
                            case 70: index += 2; break;
                            case 81: index += 2; break;
                            case 85: index += 2; break;
                            case 22: index++; break;
                            case 32: index += 2; break;
                            case 37: index += 2; break;
                            case 42: index++; break;
                            case 35: index += 6; break;
                            case 39: index += 6; break;
                            case 67: index += 4; break;
                            case 68: index += 4; break;
                            default: break;
                        }
                    }

                }

                v2++;
            }

        }

        shadowWidths[backgroundCount] = index;
    }

    private static void startCue(int cue, boolean f)
    {
        short num=0;
        stopCue(cue);
        backgroundActive[cue] = true;
        pixelBuffer[cue] = -1;
        colorTable[cue] = -1;
        // The cue ends where the next cue begins, using the end entry for the last cue.
        scriptEnd[cue] = shadowWidths[cue + 1];
        deltaX[cue] = 0;
        deltaY[cue] = 0;
        // The +2 skips the cue's type and flag bytes.
        int idx = shadowWidths[cue] + 2;
        int type=bitmapData[cue];
        Sprite o=null;
        switch(type)
        {
        case 3:
            num=(short)((scriptData[idx+1]&0xFF)<<8|(scriptData[idx]&0xFF));
            idx+=2;
            int cdata[]=new int[6];
            cdata[0]=2;
            cdata[1]=cue;
            cdata[2]=0;cdata[3]=0;cdata[4]=0;
            cdata[5]=num;
            Sprite.queueEvent(cdata);
            break;
        case 2:
            num=(short)((scriptData[idx+1]&0xFF)<<8|(scriptData[idx]&0xFF));
            idx+=2;
            o=Sprite.findById(num);
            if(o!=null)
            {
                cinematicActors[cue]=o;
                if(o.type==0||o.type==3||o.type==1||o.type==2
                    ||o.type==6||o.type==14||o.type==11||o.type==5||o.type==7
                    ||o.type==8)
                {
                    // The actor is bound with event 22 here and released with event 23 in stopCue.
                    o.sendEvent(22,-1);
                }
            }
            break;
        default:
            break;
        }

        // The +2 skips the 16-bit command count, so this points at the first command.
        offsetTable[cue]=idx+2;
        if(f)
        {
            // Bit value 2 of the cue flags follows f; -3 is ~2, so the else branch clears only
            // that bit.
            paletteData[cue] |= 2;
        } else
        {
            paletteData[cue] &= -3;
        }
    }

    private static void stopCue(int cue)
    {
        backgroundActive[cue] = false;
        Sprite o=cinematicActors[cue];

        if(o!=null)
        {
            o.sendEvent(23,-1);
        }
        cinematicActors[cue]=null;
        cinematicObjects[cue]=null;
    }

    private static void clearCueFlag(int cue)
    {
        paletteData[cue] &= -3;
    }

    private static void stopAllCues()
    {
        // Cinematics are ended before the cues when gameState is 2.
        if(gameState == 2)
            endCinematics();
        for(int i = 0; i < backgroundCount; i++)
            stopCue(i);

    }

    private static boolean stopTrackById(int trackId, int mode)
    {
        for(int i = 0; i < cinematicCount; i++)
            if(cinematicIds[i] == trackId)
            {
                stopTrackCues(i, mode);
                StringBuffer debugBuffer =new StringBuffer().append("Stop Cinematic Track ").append(i);
                cacheReady=false;
                return true;
            }

        return false;
    }

    private static boolean endTrackById(int trackId)
    {
        for(int i = 0; i < cinematicCount; i++)
            if(cinematicIds[i] == trackId)
            {
                StringBuffer debugBuffer = (new StringBuffer()).append("Stop Cinematic End = ").append(i);
                clearTrackFlags(i);
                return true;
            }

        return false;
    }

    private static void stopTrackCues(int trackIndex, int mode)
    {
        // The +1 keeps the entry non-zero, because a zero entry marks the end of the 128-slot
        // list.
        int v1 = (levelIndex << 8) + trackIndex + 1;
        // This method sets cinematicFound but never clears it, so once it is true no more tracks
        // get recorded here.
        for(int v3 = 0; v3 < 128 && glyphWidths[v3] != 0 && !cinematicFound; v3++)
            if(v1 == glyphWidths[v3])
                cinematicFound = true;

        if(!cinematicFound)
        {
            int v5;
            for(v5 = 0; v5 < 128 && glyphWidths[v5] != 0; v5++);
            if(v5 < 128)
                glyphWidths[v5] = (short)v1;
        }
        activeStart = 0;
        // Cues are stored one track after another. Example: with counts 3, 2 and 4, track 2 starts
        // at cue 5.
        for(int i = 0; i < trackIndex; i++)
            activeStart += fontData[i];

        activeCount = fontData[trackIndex];
        for(int i = 0; i < activeCount; i++)
        {
            // Mode 0 fully stops each cue, 1 only deactivates it, 2 reactivates it; any other mode
            // does nothing.
            switch(mode)
            {
            case 0: // '\0'
                stopCue(activeStart + i);
                break;
            case 1: // '\001'
                backgroundActive[activeStart + i] = false;
                break;

            case 2: // '\002'
                backgroundActive[activeStart + i] = true;
                break;
            }
        }

    }

    private static void clearTrackFlags(int trackIndex)
    {

        int v2 = 0;
        for(int i = 0; i < trackIndex; i++)
            v2 += fontData[i];

        for(int i = 0; i < fontData[trackIndex]; i++)
            clearCueFlag(v2 + i);

    }
}
