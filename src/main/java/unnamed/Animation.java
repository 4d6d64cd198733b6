/*
 * Loads a sprite sheet image and a binary animation description, then draws one animation sequence
 * at a time. parseData reads a table of four-short regions, a set of sprite frames and a set of
 * animation sequences from one byte array. It gives every frame the shared region table and image,
 * and every sequence the shared frame array. initAnimation (or loadImage, which calls it) must run
 * before the drawing and selection methods, because anims stays null until data has been parsed.
 * setCurrent compares curIndex with prevIndex so that a sequence restarts from frame 0 only when
 * the selection actually changes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation
{
	public Image image;
	/**
	 * One row per region, each holding four little-endian shorts in file order; the same array
	 * object is handed to every SpriteFrame.
	 */
	private short[][] regions;
	private byte spriteFrameCount;
	public byte animCount;
	private short regionCount; // number of regions of the image
	private SpriteFrame[] spriteFrames;
	public AnimationSequence[] anims;
	private byte curIndex; // current animation ID
	/**
	 * Lets setCurrent tell a real change from a repeated call, so selecting the same sequence
	 * every tick does not rewind it.
	 */
	private byte prevIndex; // previous animation ID

	public Animation()
	{
		curIndex = 0;
		prevIndex = 0;
	}

	/**
	 * Adds the second column of each frame row of the sequence; e.g. three frames with values 2, 3
	 * and 5 give 10.
	 */
	public final int totalTime(int animId)
	{
		int time = 0;

		for (int i = 0; i < anims[animId].frameCount; i++)
		{
			time += anims[animId].frameData[i][1];
		}

		return time;
	}

	public final void loadImage(String name, String path)
	{
		initAnimation(GameUtil.loadImage("/res/pic/" + name + ".png"), path);
	}

	public final void initAnimation(Image image, String path)
	{
		// The image is stored before parsing because parseData passes this.image to each
		// SpriteFrame it builds.
		this.image = image;
		System.out.println((new StringBuffer()).append("init:").append(path).toString());
		try
		{
			// The stream is found through the class of the Runtime object, and the path begins
			// with "/", so it is looked up from the root of the resources.
			InputStream stream = Runtime.getRuntime().getClass().getResourceAsStream((new StringBuffer()).append("/res/ani/").append(path).append(".dat").toString());
			parseData(stream);
			stream.close();
		}
		catch(Exception e)
		{
			System.out.println((new StringBuffer()).append("Open /res/ani/").append(path).append(".dat error!").toString());
		}
		setLooping(true);
		setCurrent(0);
	}

	/**
	 * Ids at or above animCount fall back to 0; e.g. with animCount 4, newId 7 selects sequence 0.
	 */
	public final void setCurrent(int newId)
	{
		if (newId >= animCount)
		{
			newId = 0;
		}
		curIndex = (byte)newId;

		if (prevIndex != curIndex)
		{
			prevIndex = curIndex;
			anims[curIndex].setFrame(0);
		}
	}

	public final void resetFrame(int animId)
	{
		anims[curIndex].setFrame(0);
	}

	public final int getFrameCount(int animId)
	{
		return anims[animId].frameCount;
	}

	public final void setLooping(boolean loop)
	{
		anims[curIndex].loop = loop;
	}

	public final void parseData(InputStream dis)
	{
		int index = 0;

		try
		{
			// The whole stream is read at once into a buffer sized by available(). The layout is:
			// one byte region count, eight bytes per region, one byte frame count, then frame
			// records, then one byte sequence count and the sequence records.
			byte[] b = new byte[dis.available()];
			new DataInputStream(dis).readFully(b);

			// Read the number of regions of the image
			regionCount = b[0];

			// Makes the region count unsigned: a stored byte of -56 means 200 regions.
			if (regionCount < 0)
			{
				regionCount += 256;
			}

			++index;
			regions = new short[regionCount][4];

			for (int i = 0; i < regionCount; ++i)
			{
				regions[i][0] = GameUtil.readShortLittle(b, index);
				index += 2;
				regions[i][1] = GameUtil.readShortLittle(b, index);
				index += 2;
				regions[i][2] = GameUtil.readShortLittle(b, index);
				index += 2;
				regions[i][3] = GameUtil.readShortLittle(b, index);
				index += 2;
			}

			// Get the number of sprite sections in the image
			spriteFrameCount = b[index];
			++index;
			spriteFrames = new SpriteFrame[spriteFrameCount];

			// Get each sprite section
			for (int i = 0; i < spriteFrameCount; ++i)
			{
				spriteFrames[i] = new SpriteFrame();
				// parse returns the offset just past its own record, so the next record starts
				// there; frame records can therefore have varying lengths.
				index = spriteFrames[i].parse(b, index);
				spriteFrames[i].regions = regions;
				spriteFrames[i].sheet = this.image;
			}

			// Get the number of animations in the image
			animCount = b[index];
			++index;
			anims = new AnimationSequence[animCount];

			for (int i = 0; i < animCount; ++i)
			{
				anims[i] = new AnimationSequence();
				index = anims[i].parse(b, index);
				anims[i].frames = spriteFrames;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		System.out.println("init ok");
	}

	public final void draw(Graphics g, int x, int y, int flip)
	{
		anims[curIndex].draw(g, x, y, (short)flip);
	}

	/**
	 * Because setCurrent rewinds only on a change, calling this every tick with the same id lets
	 * the sequence keep advancing.
	 */
	public final void drawAt(Graphics g, int animId, int x, int y, boolean loop, int flip)
	{
		setCurrent((byte)animId);
		setLooping(loop);
		draw(g, x, y, flip);
	}

	public final void drawFrame(Graphics g, int animId, int frameId, int x, int y, int flip)
	{
		setCurrent(animId);
		// Forces the chosen frame after selection, overriding the rewind to 0 that setCurrent may
		// have just done.
		anims[curIndex].setFrame((byte)frameId);
		draw(g, x, y, flip);
	}
}
