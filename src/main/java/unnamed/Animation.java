package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation
{
	public Image image;
	private short[][] rows;
	private byte partCount;
	public byte animCount;
	private short rowCount; // number of rows in the image
	private SpriteFrame[] parts;
	public AnimationSequence[] anims;
	private byte curIndex; // current animation ID
	private byte prevIndex; // previous animation ID

	public Animation()
	{
		curIndex = 0;
		prevIndex = 0;
	}

	public final int totalTime(int itemAncestor)
	{
		int time = 0;

		for (int i = 0; i < anims[itemAncestor].frameCount; i++)
		{
			time += anims[itemAncestor].frameData[i][1];
		}

		return time;
	}

	public final void loadImage(String name, String path)
	{
		initAnimation(GameUtil.loadImage("/res/pic/" + name + ".png"), path);
	}

	public final void initAnimation(Image image, String path)
	{
		this.image = image;
		System.out.println((new StringBuffer()).append("init:").append(path).toString());
		try
		{
			InputStream stream = Runtime.getRuntime().getClass().getResourceAsStream((new StringBuffer()).append("/res/ani/").append(path).append(".dat").toString());
			parseData(stream);
			stream.close();
		}
		catch(Exception _ex)
		{
			System.out.println((new StringBuffer()).append("Open /res/ani/").append(path).append(".dat error!").toString());
		}
		setLooping(true);
		setCurrent(0);
	}

	public final void setCurrent(int newId)
	{
		// Any id at or past animCount falls back to animation 0.
		if (newId >= animCount)
		{
			newId = 0;
		}
		curIndex = (byte)newId;

		// The frame resets only when the animation changes, so calling this every tick keeps the
		// animation playing.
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

	public final int getDelay(int itemAncestor)
	{
		return anims[itemAncestor].frameCount;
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
			byte[] b = new byte[dis.available()];
			new DataInputStream(dis).readFully(b);

			// Read the number of rows in the image
			rowCount = b[0];

			// Makes the row count unsigned: a stored byte of -56 means 200 rows.
			if (rowCount < 0)
			{
				rowCount += 256;
			}

			++index;
			rows = new short[rowCount][4];

			for (int i = 0; i < rowCount; ++i)
			{
				rows[i][0] = GameUtil.readShortLittle(b, index);
				index += 2;
				rows[i][1] = GameUtil.readShortLittle(b, index);
				index += 2;
				rows[i][2] = GameUtil.readShortLittle(b, index);
				index += 2;
				rows[i][3] = GameUtil.readShortLittle(b, index);
				index += 2;
			}

			// Get the number of sprite sections in the image
			partCount = b[index];
			++index;
			parts = new SpriteFrame[partCount];

			// Get each sprite section
			for (int i = 0; i < partCount; ++i)
			{
				parts[i] = new SpriteFrame();
				// parse returns the offset just past the part, and the next read continues from
				// there.
				index = parts[i].parse(b, index);
				parts[i].frames = rows;
				parts[i].sheet = this.image;
			}

			// Get the number of animations in the image
			animCount = b[index];
			++index;
			anims = new AnimationSequence[animCount];

			for (int i = 0; i < animCount; ++i)
			{
				anims[i] = new AnimationSequence();
				index = anims[i].parse(b, index);
				anims[i].frames = parts;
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

	public final void drawAt(Graphics g, int animId, int x, int y, boolean loop, int flip)
	{
		setCurrent((byte)animId);
		setLooping(loop);
		draw(g, x, y, flip);
	}

	public final void drawFrame(Graphics g, int animId, int frameId, int x, int y, int flip)
	{
		setCurrent(animId);
		// Set after setCurrent so the chosen frame overrides any reset.
		anims[curIndex].setFrame((byte)frameId);
		draw(g, x, y, flip);
	}
}
