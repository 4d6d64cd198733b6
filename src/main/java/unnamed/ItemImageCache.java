/*
 * Supplies item icons and path-loaded images through two caches of up to 30 entries each. Item
 * icons are stored as trimmed PNG pieces packed into one resource. loadIndex must run first to
 * read the id and size table. getItemImage then checks the cache, finds the entry by binary
 * search, reads its bytes and rebuilds a full PNG by wrapping them with a fixed signature, header
 * and end chunk plus a generated transparency chunk. Path-named images are loaded whole through
 * GameUtil into a separate name-keyed cache. When either cache is full, its earliest-inserted
 * entry is shifted out.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Keeps three independent groups of state: the index from the packed item file (ids, offsets and
 * sizes, aligned by position), the item-image cache keyed by id, and the image cache keyed by
 * path. cachedCount and count give how many leading slots of each cache are in use.
 */
public final class ItemImageCache
{

  //物品图像索引//

  /**最多拥有的图像数*/
  private static final int       MAX_IMAGE = 30;
  /**物品图像索引数量*/
  private int                    itemCount;
  /**物品图像索引ID列表*/
  private short                  ids[];
  /**物品图像在文件中的开始偏移量*/
  private int                    offsets[];
  /**物品图像的字节数*/
  private short                  sizes[];

  /**缓存图像数*/
  private short                  cachedCount;
  /**图像数组*/
  private Image                  cachedImages[];
  /**ID数组*/
  private short                  cachedIds[];

  //PNG图像格式//

  /**PNG格式标志头*/
  private byte                   pngSignature[];
  /**PNG格式的IHDR标准头*/
  private byte                   ihdrChunk[];
  /**PNG格式的IEND标准尾*/
  private byte                   iendChunk[];

  //数据命名缓冲区//

  /**已缓存的图像数*/
  private short                  count;
  /**图像数组*/
  private Image                  images[];
  /**名字数组*/
  private String                 names[];

  /**
   * The arrays hold MAX_IMAGE entries. The three fixed PNG pieces filled in here are spliced
   * around each stored item in buildPngImage.
   */
  public ItemImageCache()
  {
    // These three pieces are copied verbatim into every rebuilt image, and their lengths (8, 25,
    // 12) are the exact byte counts buildPngImage copies, so the two must stay in step.
    this.pngSignature = new byte[8];
    this.ihdrChunk = new byte[25];
    this.iendChunk = new byte[12];
    //按路径命名的图像缓存初始化//
    this.count = 0;
    this.images = new Image[MAX_IMAGE];
    this.names = new String[MAX_IMAGE];
    //缓存图像初始化
    this.cachedImages = new Image[MAX_IMAGE];
    this.cachedIds = new short[MAX_IMAGE];
    this.cachedCount = 0;
    //PNG图像格式//
    this.pngSignature[0] = -119;
    this.pngSignature[1] = 80;
    this.pngSignature[2] = 78;
    this.pngSignature[3] = 71;
    this.pngSignature[4] = 13;
    this.pngSignature[5] = 10;
    this.pngSignature[6] = 26;
    this.pngSignature[7] = 10;
    this.ihdrChunk[0] = 0;
    this.ihdrChunk[1] = 0;
    this.ihdrChunk[2] = 0;
    this.ihdrChunk[3] = 13;
    this.ihdrChunk[4] = 73;
    this.ihdrChunk[5] = 72;
    this.ihdrChunk[6] = 68;
    this.ihdrChunk[7] = 82;
    this.ihdrChunk[8] = 0;
    this.ihdrChunk[9] = 0;
    this.ihdrChunk[10] = 0;
    this.ihdrChunk[11] = 22;
    this.ihdrChunk[12] = 0;
    this.ihdrChunk[13] = 0;
    this.ihdrChunk[14] = 0;
    this.ihdrChunk[15] = 22;
    this.ihdrChunk[16] = 8;
    this.ihdrChunk[17] = 3;
    this.ihdrChunk[18] = 0;
    this.ihdrChunk[19] = 0;
    this.ihdrChunk[20] = 0;
    this.ihdrChunk[21] = -13;
    this.ihdrChunk[22] = 106;
    this.ihdrChunk[23] = -100;
    this.ihdrChunk[24] = 9;
    this.iendChunk[0] = 0;
    this.iendChunk[1] = 0;
    this.iendChunk[2] = 0;
    this.iendChunk[3] = 0;
    this.iendChunk[4] = 73;
    this.iendChunk[5] = 69;
    this.iendChunk[6] = 78;
    this.iendChunk[7] = 68;
    this.iendChunk[8] = -82;
    this.iendChunk[9] = 66;
    this.iendChunk[10] = 96;
    this.iendChunk[11] = -126;
  }

  /**
   * Reads the index at the head of the packed file: a 2-byte little-endian count, then for each
   * entry a little-endian id and a little-endian byte size. Image data follows the index
   * back-to-back in entry order, so each offset is the running sum of earlier sizes. Exceptions
   * are caught and dropped, and the method returns true on every path.
   */
  public final boolean loadIndex()
  {
	  byte[] buffer = new byte[2048];
	  InputStream is = null;
	  try
	  {
		  is = getClass().getResourceAsStream("/res/item/equip.dat");
	  }
	  catch (Exception e)
	  {
	  }
	  try
	  {
		  int pos = 0;
		  int offset = 2;
		  DataInputStream dis = new DataInputStream(is);
		  // The count is read first because it decides how many index bytes follow; the 2048-byte
		  // buffer fits up to 512 four-byte entries.
		  dis.readFully(buffer,0,offset);
		  //取图像数
		  this.itemCount = GameUtil.readShortLittle(buffer,0);
		  //读索引区域
		  dis.readFully(buffer,0,this.itemCount*4);
		  this.ids = new short[this.itemCount];
		  this.offsets = new int[this.itemCount];
		  this.sizes = new short[this.itemCount];
		  //解析索引区域
		  pos = 0;
		  // Data starts right after the count and the index. For example, count 3 with sizes 100,
		  // 200 and 50 gives offsets 14, 114 and 314.
		  offset = 2+this.itemCount*4;//这将是开始位置
		  for(int i=0;i<this.itemCount;i++)
		  {
			  this.ids[i] = GameUtil.readShortLittle(buffer,pos);
			  pos+=2;
			  this.sizes[i] = GameUtil.readShortLittle(buffer,pos);
			  pos+=2;
			  this.offsets[i] = offset;
			  offset += this.sizes[i];
		  }
		  is.close();
	  }
	  catch (Exception e)
	  {
	  }
	  return true;
  }

  /**
   * Returns null when the id is not in the index. Otherwise it opens the resource anew, so
   * skipBytes counts from the start of the file, reads the entry into a 1024-byte buffer and hands
   * it to buildPngImage. Entries therefore must not exceed 1024 bytes.
   */
  private Image loadItemImage(int id)
  {
	  int index=0;
	  //缓存指针
	  byte[] rawBuffer = new byte[1024];
	  if ( (index=findIndexById(id)) == -1)
	  {
		  return null;
	  }

	  InputStream is = null;
	  try
	  {
		  is = getClass().getResourceAsStream("/res/item/equip.dat");
	  }
	  catch (Exception e)
	  {
	  }
	  System.out.println("loadItemImage:"+offsets[index]+","+sizes[index]);
	  try
	  {
		  //跳到该图像的偏移位置
		  DataInputStream dis = new DataInputStream(is);
		  dis.skipBytes(offsets[index]);
		  dis.readFully(rawBuffer,0,sizes[index]);
		  is.close();
	  }
	  catch (Exception e)
	  {
	  }
	  //创建图像对象
	  return buildPngImage(rawBuffer);
  }

  /**
   * 优先级插入
   * @param id int
   * @param image Image
   */
  private void putCachedImage(int id,Image image)
  {
	  // While space remains, the entry is appended. Once all 30 slots are used, every entry moves
	  // down one place, slot 0 is dropped and the new entry takes the last slot. Lookups never
	  // reorder entries, so the one dropped is the earliest inserted still present.
	  if(this.cachedCount<ItemImageCache.MAX_IMAGE)
	  {
		  //往后插入优先级为最低
	      this.cachedIds[this.cachedCount] = (short)id;
	      this.cachedImages[this.cachedCount] = image;
	      this.cachedCount++;
	      return;
	  }
	  //已满了
	  for(int i=0;i<MAX_IMAGE-1;i++)
	  {
	       this.cachedIds[i] = this.cachedIds[i+1];
	       this.cachedImages[i] = this.cachedImages[i+1];
	  }
	  //插入最后一帧
	  this.cachedImages[MAX_IMAGE - 1] = null;
	  this.cachedImages[MAX_IMAGE - 1] = image;
	  this.cachedIds[MAX_IMAGE - 1] = (short)id;
  }

  /**
   * 二分搜索
   * @param id int
   * @return int
   */
  private int findIndexById(int id)
  {
    // Binary search over ids, which must be sorted ascending and non-empty. Returns the position
    // shared with offsets and sizes, or -1. Example with ids 3, 7, 9 and id 9: mid 1 holds 7, so
    // low becomes 2, then mid 2 matches and 2 is returned.
    int low = 0;

    //到最后一个
    int high = this.itemCount - 1;
    while (true)
    {
      //找出一半
      int mid = (high + low) / 2;
      if (id == this.ids[mid])
      {
        return mid;
      }
      else if(low == high)//找完了，没有找到
      {
        return -1;
      }
      else if(id < this.ids[mid])
      {
        //在前一半，并且不是第一个...
        if(mid == low)
        {
          // Nothing remains below mid, so the id is absent; the mid == high check below does the
          // same for the upper half.
          return -1;
        }
        high = mid - 1;//继续找
      }
      else//在后一半
      {
        //后一半，并且不是最后个...
        if(mid == high)
        {
          return -1;
        }
        low = mid + 1;//继续找
      }
    }
  }

  /**
   * The stored entry holds, in order, a complete palette chunk (4-byte big-endian length, type,
   * data, CRC), the 4-byte CRC of a transparency chunk and a complete data chunk. The signature,
   * header, transparency body and end chunk are supplied here.
   */
  private Image buildPngImage(byte[] rawBuffer)
  {
	  Image image = null;
	  //创建pngData
	  int paletteLength = GameUtil.readIntBig(rawBuffer,0);
	  // Three bytes per palette colour, so a 48-byte palette gives 16 colours.
	  int colorNumber = paletteLength/3;
	  // The data chunk length sits after the palette chunk (paletteLength+12) and the 4 stored
	  // transparency CRC bytes.
	  int bufferLength = GameUtil.readIntBig(rawBuffer,paletteLength+12+4);
	  //求得要创建的data长度
	  int createDataLength = 8+25+paletteLength+12+(colorNumber+12)+(bufferLength+12)+12;
	  // Example: paletteLength 48 and bufferLength 300 give 8+25+60+28+312+12 = 445 bytes, exactly
	  // what the copies below fill.
	  byte pngData[] = new byte[createDataLength];
	  //拷贝各部分
	  int pos = 0;
	  //将固定8字节拷贝到最前面
	  System.arraycopy(pngSignature,0,pngData,0,8);
	  pos += 8;
	  System.arraycopy(ihdrChunk,0,pngData,pos,25);
	  pos += 25;
	  //[取得调色板长度4[调色板部分拷贝]]
	  System.arraycopy(rawBuffer,0,pngData,pos,paletteLength+12);
	  pos += (paletteLength+12);
	  //创建tRNS部分
	  GameUtil.writeIntBig(pngData, pos, colorNumber);pos+=4;
	  //tRNS:116,82,78,83
	  pngData[pos++] = 116;
	  pngData[pos++] = 82;
	  pngData[pos++] = 78;
	  pngData[pos++] = 83;
	  // One alpha byte per palette entry. Every entry is opaque except the last, which becomes
	  // fully transparent; with 16 colours that is 15 bytes of -1, then a 0.
	  for(int i=0;i<colorNumber-1;i++)
	  {
		  pngData[pos++] = -1;
	  }
	  pngData[pos++] = 0;//最后一个透明度为0
	  //拷贝图像缓冲部分(前4字节为tRNS的CRC,其后为IDAT块)
	  System.arraycopy(rawBuffer,paletteLength+12,pngData,pos,(bufferLength+12)+4);
	  pos += ((bufferLength+12)+4);
	  //将固定12字节拷贝到最后
	  System.arraycopy(iendChunk,0,pngData,pos,12);
	  pos += 12;
	  //创建图像对象
	  image = Image.createImage(pngData,0,pos);//取得缓冲区长度pos
	  return image;
  }

  /**
   * Linear scan over the cachedCount used slots, comparing the int id with the stored short.
   */
  private int findCachedIndex(int id)
  {
    for (int i = 0; i < this.cachedCount; i++)
    {
      if (this.cachedIds[i] == id)
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * A miss that loads nothing, because the id is not in the index, returns null without being
   * cached. The same id is therefore searched in the index again on every later call.
   */
  public final Image getItemImage(int id)
  {
	int cacheIndex = -1;
	Image ret = null;
	//已经被缓存了?
    if ( (cacheIndex=findCachedIndex(id)) >= 0)
    {
    	return this.cachedImages[cacheIndex];
    }
    // 未缓存则加载
    if ( (ret = loadItemImage(id)) != null)
    {
    	//放入缓冲
    	putCachedImage(id,ret);
    }
    System.out.println("getItemImage:"+id+" ok");
    return ret;
  }

/**
 * 读取image，如果没有，会自动载入
 * @param path String
 * @return Image
 */
public final Image getNamedImage(String path)
{
    //不存在则装载它
    int index=-1;
    // Path strings are the keys, compared with compareTo. On a miss, putNamedImage stores whatever
    // GameUtil.loadImage returns and reports the slot it used, so the index read here points at
    // the new entry even after an eviction.
    if ( (index=findNamedIndex(path)) >= 0)
    {
      return this.images[index];
    }
    index = putNamedImage(path);
    return this.images[index];
}

  /**
   * 删除指定路径的缓存图像
   * @param path String
   */
  public final void removeNamedImage(String path)
  {
    // Later entries shift down one place so the used slots stay packed in 0..count-1, which
    // findNamedIndex's scan relies on. An unknown path leaves the cache unchanged.
    int index = -1;
    // 如果返回>=0的,在images中必是已装载的
    if ( (index=findNamedIndex(path)) >= 0)
    {
      this.names[index] = null;
      this.images[index] = null;
      for(int i=index;i<this.count-1;i++)
      {
        this.names[i] = this.names[i + 1];
        this.images[i] = this.images[i + 1];
      }
      this.names[this.count - 1] = null;
      this.images[this.count - 1] = null;
      this.count--;
      return;
    }
  }

/**
 * Follows the same append-or-evict rule as putCachedImage and returns the slot used: count before
 * the increment, or 29 when the cache is full.
 */
private int putNamedImage(String path)
{
	Image image = GameUtil.loadImage(path);
    if(this.count<MAX_IMAGE)//没满的情况
    {
        this.names[this.count] = path;
        this.images[this.count] = image;
        final short slot = this.count;
        this.count++;
        return slot;
    }
    //已满了
    for(int i=0;i<MAX_IMAGE-1;i++)
    {
         this.images[i] = this.images[i+1];
         this.names[i] = this.names[i+1];
    }
    //插入最后一帧
    this.images[MAX_IMAGE - 1] = null;
    //添加图像
    this.images[MAX_IMAGE - 1] = image;
    this.names[MAX_IMAGE - 1] = path;
    return MAX_IMAGE - 1;
}

  private int findNamedIndex(String path)
  {
    for (int i = 0; i < this.count; i++)
    {
      // Entries below count are set by putNamedImage, so the scan never reaches an empty name
      // slot.
      if (this.names[i].compareTo(path) == 0)
      {
        return i;
      }
    }
    return -1;
  }




}
