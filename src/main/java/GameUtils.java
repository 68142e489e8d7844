/*
 * Static helpers shared by the game: label and dialog text lookup, image loading, bounded random
 * numbers, single-record saving and loading in the record store, drawing on a fixed 128x160 area,
 * and splitting strings into fixed-width chunks. helpTexts is filled while the class initializes,
 * so the four help resources are read the first time GameUtils is used.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUtils
{

	public static byte[] savedData = null;
	public static byte[] loadedData;

	public static byte ticks = 0;
	public static byte mode = 0;
	public static final byte[] menuOrder = {0, 1, 2, 3, 4};
	
	private static String[] labels = new String[]{
												  "新游戏", "继续游戏", "游戏设置", "帮助说明", "退出",
												  "",  "", "", "", "", "",
												  "按任意键确定",
												  "", "", "", "", "", "声音",
												  "请稍候...", "确定", "返回", "请输入姓名：",
												  "选择", "后退", "",
												  "开", "关", 
												  "难度", "简单", "中等", "骨灰"
												  };

	private static Random random = new Random();
	public static final String getLabel(int index)
	{
		return labels[index];
	}
	public static final Image loadImage(String url)
	{
		Image image = null;
		try
		{
			image = Image.createImage(url);
		}
		catch (Exception error)
		{
			System.out.println("Image :\"" + url + "\" load fail.");
		}
		return image;
	}
	private static int nextRandom()
	{
		// Shifting left then unsigned right clears the sign bit, so the value is never negative
		// and the modulo in randomInRange cannot go below min; for example 0xFFFFFFFB becomes
		// 0x7FFFFFFB.
		return random.nextInt() << 1 >>> 1;
	}
	public static int randomInRange(int min, int max)
	{
		// Both ends are inclusive: randomInRange(2, 5) computes nextRandom() % 4 + 2, giving 2 to
		// 5. If max is exactly min - 1, the modulus is zero and the division throws.
		return nextRandom() % (max - min + 1) + min;
	}
	/**
	 * When load is true, returns record 1, or null if the store is empty or any record store call
	 * fails. When load is false, replaces the stored data with arrdata and returns null.
	 */
	public static final byte[] accessRecordStore(boolean load, byte[] arrdata, String sGameName)
	{
		byte[] arrread = null;
		// Saving null data does nothing and leaves the old record in place.
		if ((arrdata == null) && (!load))
		{
			return null;
		}

		// A save first removes the whole store, so the store that is opened next is new and empty.
		// The data then goes in through addRecord as the first record, which has id 1, the id that
		// a load reads.
		if (!load)
		{
			try
			{
				RecordStore.deleteRecordStore(sGameName);
			}
			catch (Exception error) { }
		}

		RecordStore recordStore = null;
		try
		{
			if ((recordStore = RecordStore.openRecordStore(sGameName, true))
					.getNumRecords() == 0)
			{
				if (!load)
				{
					recordStore.addRecord(arrdata, 0, arrdata.length);
				}
			}
			else
			{
				if (load)
				{
					arrread = recordStore.getRecord(1);
				}
				else
				{
					recordStore.setRecord(1, arrdata, 0, arrdata.length);
				}
			}
		}
		catch (Exception error)
		{
		}
		finally
		{
			// The store is closed whether the read or write succeeded or threw.
			if (recordStore != null)
			{
				try
				{
					recordStore.closeRecordStore();
				}
				catch (Exception error) { }
			}
		}

		return arrread;
	}
	public static void fillBackground(Graphics g, int color)
	{
		g.setColor(color);
		g.fillRect(0, 0, 128, 160);
	}
	public static void fillRect(Graphics g, int x, int y, int width, int height, int color)
	{
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}
	/**
	 * Draws the text in color at the four one-pixel offsets, then in shadeColor at the exact
	 * position on top, so the second color is edged by the first.
	 */
	public static void drawOutlinedString(Graphics g, String string, int x, int y, int color, int shadeColor, int anchor)
	{
		g.setColor(color);
		g.drawString(string, x - 1, y, anchor);
		g.drawString(string, x + 1, y, anchor);
		g.drawString(string, x, y - 1, anchor);
		g.drawString(string, x, y + 1, anchor);
		g.setColor(shadeColor);
		g.drawString(string, x, y, anchor);
	}
	/**
	 * Reads the resource as big-endian two-byte chars into a fixed buffer of 30 lines of 40 chars
	 * each. Each '\r' ends a line and the char after it is skipped.
	 */
	private static String[] loadTextLines(String filePath) {
        char data[][] = new char[30][40];
        int dex = 0, j = 0, len[] = new int[30];
        InputStream input = GameUtils.class.getResourceAsStream(filePath);
        DataInputStream dis = new DataInputStream(input);
        // skip the leading byte-order mark
        try {
            dis.readChar();	
        } catch (IOException e) {
        }
        // reads until the end of the stream throws
        try {
            while (true) {
                // Text after the last '\r' is never counted in j, so a final line without a line
                // ending is dropped. A line over 40 chars or a 31st line throws here, and that
                // exception is caught like the end of the stream.
                char test = dis.readChar();
                if (test == '\r') {
                    len[j] = dex;
                    j++;
                    dex = 0;
                    dis.readChar();
                } else {
                    data[j][dex] = test;
                    dex++;
                }
            }
        } catch (Exception e) {
            // Any exception ends reading, and only the lines already closed by '\r' are returned.
            String[] buf = new String[j];
            for (int i = 0; i < j; i++) {
                buf[i] = String.valueOf(data[i], 0, len[i]);
            }
            return buf;
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
    }
    public static String[][] helpTexts = {
            loadTextLines("/help0.txt"), loadTextLines("/help1.txt"),
            loadTextLines("/help2.txt"), loadTextLines("/help3.txt"),};

    public static final byte[][] dialogSteps = {{1, 0, 9}, {2, 0, 9}, {3, 0, 9}};
    public static String[][] dialogTexts = {
            {
                "你这毛头小子，从哪买来的赛车。看来你想和本姑娘比试一下啊，敢不敢？",
                "好啊，如果你赢到五千，我不但输给你钱，还可以让你看看本姑娘另外的一面，但是你如果输了，我只要你赔偿一半！怎么样，每次赌注两千，够优惠吧，敢不敢来比试。",
                "对不起了，你输了一千元，钱我拿走，你给我滚回去吧",
                "还不错，赢了我两千元，继续努力，到赢到五千本姑娘的外衣也输给你！",
                "好，赢了我两千元，外衣送你。我们再来，到八千元，我把人都输给你！",
                "不要看了。好害羞！我姐姐比我车技好。人也更漂亮，你去找她吧。如果需要训练，再来找我。我还会和你赌钱" },
            {
                "听说你赢了我妹妹，好啊，看你的样子不像那么厉害啊。好，今天就陪你玩一下！",
                "不过每次堵住加倍。到一万元外衣输你，到一万两千元你想想会怎样，呵呵。",
                "对不起了，你输了两千元，钱我拿走，可惜我妹妹那么不小心，被你占了便宜。",
                "还不错，赢了我四千元，继续努力，到赢到一万元本姑娘的外衣也输给你！",
                "好，赢了我四千元，外衣送你。我们再来，到一万两千元，我们姐妹都是你的人！",
                "行了。输个你这个帅哥也不后悔，你看我是不是比妹妹漂亮呢！不过我有个朋友，她虽然长的温柔，车技可是不错。你肯定赢不了她的，去找她吧！" },
            {
                "听说你赢了那对姐妹，好啊， 不错哦。不过我的车和人，都比他们强的多。你根本不可能赢了我的。建议你先和她们赌些钱，去买辆好点的车。否则你会输的很惨！",
                "什么时候你能赢到两万块，那你就输车神了。还有。。。嘻嘻，到时候你就知道了",
                "对不起了，你输了两千元，钱我拿走。就你这样子，怎么赢那对姐妹，哎，真为那两个女孩子惋惜啊！",
                "还不错，赢了我四千元，继续努力，到赢到一万五千元本姑娘的外衣也输给你！",
                "好，赢了我四千元，外衣送你。我们再来，到20000元，我就是你的司机兼秘书了",
                "哦，你的样子好帅，我无法在比赛中集中精力了，我认输。车神，希望你能好好对待你的女仆们" },
            { "您还没有能力挑战这个关卡", "请先在商店购车。" }, {
                "欢迎光临，要买车按5键确认，按0键离开商店", "感谢您的惠顾！按0键离开商店", "对不起，您现金不足，不能购买这辆车。按0键离开商店"
            },
            { "你还没有滚回去啊好啊。还是老规矩，放马过来吧" } };
            /**
             * group picks a row of dialogTexts and line picks an entry within it. The rows have
             * different lengths, so indexes are not checked against them here.
             */
            public static final String getDialogText(int group, int line)
	{		
		return dialogTexts[group][line];
	}

	/**
	 * Cuts s into pieces of width chars, and the last piece holds the rest: "abcdefg" with width 3
	 * gives "abc", "def", "g", while "abcdef" gives just "abc" and "def". An empty string gives
	 * one empty piece.
	 */
	public static String[] splitByWidth(String s, int width) {
		Vector vector = new Vector();
		int index = 0;
		int nextIndex = width;
		while (nextIndex < s.length() && nextIndex != -1) {
			vector.addElement(s.substring(index, nextIndex));
			index = nextIndex;
			nextIndex += width;
		}
		vector.addElement(s.substring(index));
		String finalStr[] = new String[vector.size()];
		for (int k = 0; k < vector.size(); k++) {
			finalStr[k] = (String) vector.elementAt(k);
		}
		return finalStr;
	}
}
