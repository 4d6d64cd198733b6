/*
 * Holds one map scene: settings from a shared scene table, three tile layers and a walkability
 * grid from a per-scene map file, and tileset images picked by scene id range. setMap loads in a
 * fixed order: scene settings first, because they supply sceneId, then the map file named after
 * it, then the tilesets. When marked dirty, paint pre-renders the base and overlay layers into one
 * map-sized off-screen image; otherwise it copies a 240×320 window of it positioned around the
 * player. paintUpper draws the top layer over that window using the camera and offsets paint set.
 * Events, encounters and NPC placement are passed on to the game object.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScene
{
  /**
   * Screen size in pixels. Divided by 16, these give the 15×20 tile window used for camera
   * clamping and for paintUpper's range.
   */
  public int                   viewWidth;
  public int                   viewHeight;

  /**地图宽度瓦片数*/
  public int                   mapWidth;
  /**地图高度瓦片数*/
  public int                   mapHeight;

  //视口位置
  public int                   cameraX;
  /**
   * Top-left visible tile, clamped by centerCamera so the 15×20 window stays inside the map.
   */
  public int                   cameraY;

  /*
   PixelX=(cameraX*16+offsetX);
   */

  //视口偏移像素值
  public int                   offsetX;
  /**
   * Copied from the player's step offsets in paint and zeroed where the view is pinned at a map
   * edge; paintUpper subtracts them when placing tiles.
   */
  public int                   offsetY;

  /**地图主层，各个Tiles的ID*/
  private byte                 baseTiles[][];
  /**地图叠加层，各个Tiles的ID*/
  private byte                 overlayTiles[][];
  /**地图顶层，各个Tiles的ID*/
  private byte                 upperTiles[][];
  /**是否能走*/
  public boolean                 walkable[][];

  /**
   * Entry counts read from the map file for the overlay and top layers; each entry sets one cell.
   */
  private int                 overlayCount;
  private int                 upperCount;

  /**是否需要重绘*/
  private boolean                 dirty = true;
  /**开始地图ID*/
  public short                 mapId;
  public short                 sceneId;

  /**
   * Which tileset group (0..3) is loaded. -1 makes the next loadTilesets load a group whatever the
   * scene.
   */
  public byte                   tilesetIndex;
  /**
   * Off-screen image of the whole map at 16 pixels per tile, holding the base and overlay layers.
   */
  public Image                 baseBuffer;
  public Image                 baseTileset;
  public Image                 overlayTileset;
  public Image                 upperTileset;

  /**玩家对象*/
  private Player               player;
  private GameScreen               game;

  private MapScene.MapEvent[]             events;
  private byte                  eventCount;

  public short                 spawnId;
  public byte         encounterIds[];
  public byte         encounterRates[];

  public short        encounterParams[];
  public byte                  enemyLevel;
  public short         regionParams[];
  /**
   * Compared against GameUtil.randomInt(100) in rollEncounter; the values here and in the fields
   * above are read from the scene header by loadMapInfo.
   */
  private byte              encounterRate;
  public byte          encounterTable[];
  /**
   * Only sizes the encounter and region arrays and fixes the view size; nothing is loaded until
   * setMap or reset.
   */
  public MapScene(GameScreen game, Player player)
  {
	  this.encounterIds = new byte[6];
	  this.encounterRates = new byte[6];
	  this.encounterParams = new short[6];
	  this.regionParams = new short[4];
	  this.encounterTable = new byte[10];
	  //显示宽度像素值
	  this.viewWidth = 240;
	  //显示高度像素值
	  this.viewHeight = 320;
	  //地图Tileset
	  this.tilesetIndex = -1;
	  //开始地图ID
	  this.mapId = 0;
	  this.game = game;
	  this.player = player;
  }

  /**
   * Drops the image references without touching tilesetIndex, so loadTilesets would still treat
   * the group as loaded. reset clears the index so the tilesets are reloaded, and paint
   * reallocates baseBuffer when it is null.
   */
  public final void releaseImages()
  {
    this.baseBuffer = null;
    this.baseTileset = null;
    this.overlayTileset = null;
    this.upperTileset = null;
  }

  public final void reset()
  {
    // -1 never equals a computed group 0..3, so the following loadTilesets always loads images.
    this.tilesetIndex = -1;
    this.loadTilesets();
    this.dirty = true;
  }

  /**
   * Scene ids 1–40, 41–60, 61–80 and 81–99 select groups 0 to 3; any other id falls back to group
   * 0. Each group is three images, loaded in the order base, overlay, top.
   */
  private void loadTilesets()
  {
	  //根据场景ID选择图块集
	  int index = 0;
	    //1..40
	  if (this.sceneId>=1&&this.sceneId<=40)//天边森林
	    {
	      index = 0;
	    }
	  //41..60
	  else if (this.sceneId>=41&&this.sceneId<=60)//密斯特雷
	    {
	      index = 1;
	    }
	  //61..80
	  else if (this.sceneId>=61&&this.sceneId<=80)//亚戈斯特
	    {
	      index = 2;
	    }
	  //81..99
	  else if (this.sceneId>=81&&this.sceneId<=99)//曼海
	    {
	      index = 3;
	    }
	  //相等忽略
	  if(index == this.tilesetIndex)
	  {
		  // The same group stays loaded, so moving between scenes of one range does not reload its
		  // three images.
		  return;
	  }
	  //记下新图块集
	  this.tilesetIndex = (byte)index;
	  this.baseTileset = null;
      this.overlayTileset = null;
      this.upperTileset = null;
      //加载图像部分

      if (index == 0) //天边森林
      {
         this.baseTileset = GameUtil.loadImage("/res/map/map1.png");
         this.overlayTileset = GameUtil.loadImage("/res/map/map2.png");
         this.upperTileset = GameUtil.loadImage("/res/map/map3.png");
         return;
       }
       //密斯特雷
       if (index == 1)
       {
         this.baseTileset = GameUtil.loadImage("/res/map/map4.png");
         this.overlayTileset = GameUtil.loadImage("/res/map/map5.png");
         this.upperTileset = GameUtil.loadImage("/res/map/map6.png");
         return;
       }
       //亚戈斯特
       if (index == 2)
       {
         this.baseTileset = GameUtil.loadImage("/res/map/map7.png");
         this.overlayTileset = GameUtil.loadImage("/res/map/map8.png");
         this.upperTileset = GameUtil.loadImage("/res/map/map9.png");
         return;
       }
       //曼海
       if (index == 3)
       {
         this.baseTileset = GameUtil.loadImage("/res/map/map10.png");
         this.overlayTileset = GameUtil.loadImage("/res/map/map11.png");
         this.upperTileset = GameUtil.loadImage("/res/map/map12.png");
         return;
       }
  }

  /**
   * Always resets the pixel offsets and marks the buffer for redraw, but reloads only when id
   * differs from mapId. Because the constructor sets mapId to 0, id 0 counts as already loaded on
   * a fresh scene. The order of the three loads matters: loadMapInfo sets sceneId, which names the
   * map file and picks the tilesets.
   */
  public final boolean setMap(int id)
  {
	this.offsetX = 0;
    this.offsetY = 0;
    this.dirty = true;
	//---------------------
    if(this.mapId == id)
	{
	   return true;
	}
	//是新的mapId
	//读取基本数据
	this.loadMapInfo(id);
	//读取实际数据
	this.loadMapData();
	//装载图块图像
	this.loadTilesets();
    //---------------------
    return true;
  }

  /**
   * Map file layout: a width byte, a height byte, then width×height base-layer bytes row by row.
   * For the overlay and top layers, a 2-byte little-endian count follows, then x, y, id triples.
   * Layers are indexed [x][y]. The 3000-byte buffer bounds both width×height and 3×count.
   * IOExceptions are ignored and true is returned.
   */
  private boolean loadMapData()
  {
	  InputStream is = null;
	  byte[] ioBuffer = new byte[3000];
	  try
      {
        //地图数据ID
        String s = "/res/map/" + sceneId + ".map";
        is = getClass().getResourceAsStream(s);
      }
      catch (Exception e)
      {
      }
      System.out.println("loadSceneData:/res/map/" +sceneId + ".map");
      try
      {
        this.mapWidth = is.read();
        this.mapHeight = is.read();
        this.baseTiles = new byte[this.mapWidth][this.mapHeight];
        this.overlayTiles = new byte[this.mapWidth][this.mapHeight];
        this.upperTiles = new byte[this.mapWidth][this.mapHeight];
        this.walkable = new boolean[this.mapWidth][this.mapHeight];
        // Every cell starts empty (-1) and walkable; the overlay and top layers keep -1 except at
        // listed cells.
        for (int i = 0; i < this.mapWidth; i++)
        {
          for (int j = 0; j < this.mapHeight; j++)
          {
            this.baseTiles[i][j] = -1;
            this.overlayTiles[i][j] = -1;
            this.upperTiles[i][j] = -1;
            this.walkable[i][j] = true;
          }
        }
        is.read(ioBuffer,0,this.mapWidth*this.mapHeight);
        //解析各个Tiles的ID
        //每格一个字节，按行存放，最高位为1表示不可以走，其余7位为图像ID
        for (int i = 0; i < this.mapHeight; i++)
        {
          for (int j = 0; j < this.mapWidth; j++)
          {
            byte k = ioBuffer[i * this.mapWidth + j];
            // Example: byte -126 (0x82) gives tile 2 and marks the cell blocked, while byte 5
            // gives tile 5 and stays walkable.
            if (k < 0)
            {
              this.baseTiles[j][i] = (byte) (k + 128);
              this.walkable[j][i] = false;
            }
            else
            {
              this.baseTiles[j][i] = k;
            }
          }
        }
        //叠加层的Tiles数=2字节
        this.overlayCount = is.read() + (is.read() * 256);
        //每个3字节:x,y,id
        is.read(ioBuffer,0,3*this.overlayCount);
        int ptr = 0;
        for (int j = 0; j < this.overlayCount; j++)
        {
          // Entry coordinates are used directly as array indices, so they must lie inside the map.
          this.overlayTiles[ioBuffer[ptr]][ioBuffer[ptr+1]] = ioBuffer[ptr+2];
          ptr+=3;
        }

        //顶层的Tiles数=2字节
        this.upperCount = is.read() + (is.read() * 256);
        is.read(ioBuffer,0,3*this.upperCount);
        ptr = 0;
        for (int k = 0; k < this.upperCount; k++)
        {
        	this.upperTiles[ioBuffer[ptr]][ioBuffer[ptr+1]] = ioBuffer[ptr+2];
            ptr+=3;
        }
        is.close();
      }
      catch (IOException ex)
      {
      }
    return true;
  }

  /**
   * scene.dat holds a 2-byte little-endian count, then for each scene: a 51-byte header,
   * eventCount 10-byte event records, a count byte and that many 5-byte NPC records. Scenes are
   * skipped until the header id equals id.
   */
  private boolean loadMapInfo(int id)
  {
	  InputStream is = null;
	  byte[] ioBuffer = new byte[3000];
	  try
      {
        //场景配置数据
        is = getClass().getResourceAsStream("/res/dat/scene.dat");
      }
      catch (Exception e)
      {
      }
      try
      {
		  is.read(ioBuffer,0,2);
	      int ptr=0;
	      //取场景个数
	      short sceneCount = GameUtil.readShortLittle(ioBuffer,ptr);ptr+=2;
	      //这是场景的数据结构
	      int found = -1;
	      for(int i=0;i<sceneCount;i++)
	      {
	    	  // Header byte 50 is the event count. It is stored before the id check so that both
	    	  // the skip below and the event read after the loop can use it.
	    	  is.read(ioBuffer,0,51);
	    	  //取地图ID
	    	  short headerId = GameUtil.readShortLittle(ioBuffer,0);
	    	  //取事件个数
	    	  this.eventCount = ioBuffer[50];
	    	  if(headerId==id)
	    	  {
	    		  found = 0;
	    		  break;
	    	  }
	    	  //10字节一单元
	    	  if(eventCount>0)
	    	  {
	    		  is.skip(eventCount*10);
	    	  }
	    	  //5字节一单元
	    	  int npcCount = is.read();
	    	  if(npcCount>0)
	    	  {
	    		  is.skip(npcCount*5);
	    	  }
	      }
	      if(found!=-1)
	      {
		      //读真正的事件数据,接在51字节的场景头之后
		      is.read(ioBuffer,51,this.eventCount*10);
		      // Events were read in at offset 51, so the header and events form one contiguous
		      // block parsed from offset 0.
		      ptr=0;
		      //mapScript id
		      this.mapId = GameUtil.readShortLittle(ioBuffer,ptr);
		      ptr+=2;
		      //spawn id
		      this.spawnId=GameUtil.readShortLittle(ioBuffer,ptr);
		      ptr+=2;
		      //encounter config
		      ptr++;
		      ptr++;
		      // Five 4-byte encounter entries occupy offsets 6 to 25. After 2 skipped bytes,
		      // sceneId sits at 28, enemyLevel at 30, the regions at 31–38, encounterRate at 39
		      // and the 10-entry table at 40–49.
		      for(int i=0;i<5;i++)
		      {
		    	  this.encounterIds[i] = ioBuffer[ptr++];
		    	  this.encounterRates[i] = ioBuffer[ptr++];
		    	  this.encounterParams[i] = GameUtil.readShortLittle(ioBuffer,ptr);
		    	  ptr+=2;
		      }
		      ptr+=2;
		      //
		      this.sceneId = GameUtil.readShortLittle(ioBuffer,ptr);
		      ptr+=2;
		      //
		      this.enemyLevel = ioBuffer[ptr++];
		      //region cfg
		      this.regionParams[0]=GameUtil.readShortLittle(ioBuffer,ptr);
		      ptr+=2;
		      this.regionParams[1]=GameUtil.readShortLittle(ioBuffer,ptr);
		      ptr+=2;
		      this.regionParams[2]=GameUtil.readShortLittle(ioBuffer,ptr);
		      ptr+=2;
		      this.regionParams[3]=GameUtil.readShortLittle(ioBuffer,ptr);
		      ptr+=2;
		      //
		      this.encounterRate = ioBuffer[ptr++];
		      //遇怪等级表10个
		      for(int i=0;i<10;i++)
		      {
		    	  this.encounterTable[i] = ioBuffer[ptr++];
		      }
		      //事件分7块
		      this.eventCount = ioBuffer[ptr++];
		      // The event count byte at offset 50 is read again, and records start at 51. Each
		      // record is 10 bytes: 2 skipped, then x, y, trigger, a 2-byte effectId, effectType,
		      // eventCode and eventParam.
		      this.events = new MapScene.MapEvent [this.eventCount];
		      for(int i=0;i<this.eventCount;i++)
		      {
		    	  this.events[i] = new MapScene.MapEvent();
		    	  ptr+=2;
		    	  this.events[i].x = ioBuffer[ptr++];
		    	  this.events[i].y = ioBuffer[ptr++];
		    	  this.events[i].trigger = ioBuffer[ptr++];
		    	  this.events[i].effectId = GameUtil.readShortLittle(ioBuffer,ptr);
		    	  ptr+=2;
		    	  this.events[i].effectType = ioBuffer[ptr++];
		    	  this.events[i].eventCode = ioBuffer[ptr++];
		    	  this.events[i].eventParam = ioBuffer[ptr++];
		      }
	    	  //npc个数
	    	  int npcCount = is.read();
		      if(npcCount>0)
		      {
		    	  //读进来
		    	  is.read(ioBuffer,0,npcCount*5);
		      }
		      //5
		      ptr=0;
		      // Each NPC record is a little-endian id, then x, y and direction, handed to the game
		      // for placement. The buffer is reused from offset 0 because the header has already
		      // been parsed.
		      for(int i=0;i<npcCount;i++)
		      {
		    	  //取id
		    	  short npcId = GameUtil.readShortLittle(ioBuffer,ptr);
		    	  ptr+=2;
		    	  //取x,y
		    	  byte x = ioBuffer[ptr++];
		    	  byte y = ioBuffer[ptr++];
		    	  //取方向
		    	  byte direction = ioBuffer[ptr++];
		    	  //npc表
		    	  this.game.insertNpc(npcId,x,y,direction);
		      }
	      }
	      else
	      {
	    	  System.out.println("loadMapInfo:can't find id="+id);
	      }
	      is.close();
      }
      catch (IOException ex)
      {
      }


    return true;
  }

  /**
   * Uses the first event whose trigger equals event and whose position equals (x, y); when none
   * matches, nothing is played.
   */
  public final void triggerEvent(int x,int y,int event)
  {
	  //得到事件
	  int index = -1;
	  for(int i=0;i<this.eventCount;i++)
	  {
		  if(this.events[i].trigger == event)
		  {
			  if(this.events[i].x == x&&this.events[i].y == y)
				  {
				  index = i;
				  break;
				  }
		  }
	  }
	  if(index>=0)
	  {
		  this.game.playEffect(this.events[index].effectId,this.events[index].effectType,this.events[index].eventCode,this.events[index].eventParam);
	  }
  }

  /**
   * 绘制地图的主底层数据
   * @param graphics Graphics
   */
  public final void paint(Graphics graphics)
  {
    // The buffer is created at full map size, only when absent; for example, 40×50 tiles gives
    // 640×800 pixels.
    if (this.baseBuffer == null)
    {
      this.baseBuffer = Image.createImage(this.mapWidth * 16,this.mapHeight * 16);
    }
    // On a dirty frame both layers are redrawn and the window at the current camera, without
    // offsets, is copied. The camera is not re-centred until the next call.
    if (this.dirty)
    {
      Graphics bufferGraphics = this.baseBuffer.getGraphics();
      //是脏了
      this.dirty = false;
      int x = 0;
      int y = 0;
      //绘制主底层
      for (int i = 0; i < this.mapWidth; i++) //mapTilesX
      {
        y = 0;
        for (int j = 0; j < this.mapHeight; j++) //mapTilesY
        {
          //绘制主底层各个Tiles
          if (this.baseTiles[i][j] != -1)
          {
            // Tile ids address a 16-column tileset grid: the low nibble is the column and the high
            // nibble the row, each shifted by 4 to get pixels. Id 35 (0x23) takes the 16×16 block
            // at (48, 32).
            final int tileCol = this.baseTiles[i][j] & 0x0f;
            final int tileRow = (this.baseTiles[i][j] & 0xf0) >> 4;
            GameUtil.drawImageRegion(bufferGraphics, this.baseTileset,
                                 tileCol << 4, tileRow << 4, 16, 16,
                                 x, y);
          }
          //绘制主叠加层
          if (this.overlayTiles[i][j] != -1)
          {
            int k = this.overlayTiles[i][j];
            // -1 marks an empty cell, so other negative bytes are mapped to 128..254 before
            // splitting. For example, -100 becomes 156: column 12, row 9.
            if (k < -1)
            {
              k += 256;
            }
            final int overlayCol = k & 0x0f;
            final int overlayRow = (k & 0xf0) >> 4;
            GameUtil.drawImageRegion(bufferGraphics, this.overlayTileset,
                                 overlayCol << 4, overlayRow << 4, 16, 16,
                                 x, y);
          }
          y += 16;
        }
        x += 16;
      }
      GameUtil.drawImageRegion(graphics, this.baseBuffer,
    		               this.cameraX * 16,this.cameraY * 16,
    		               240,320,
    		               0,0);
      //通过
      return;
    }
    // player.tileX and player.tileY serve as the tile x and y, and stepOffsetX and stepOffsetY as
    // pixel offsets; paintUpper reads the same fields.
    this.centerCamera(this.player.tileX,this.player.tileY);
    this.offsetX = this.player.stepOffsetX;
    this.offsetY = this.player.stepOffsetY;
    // Vertical step scrolling is suppressed where the camera is clamped. This happens at the
    // bottom edge (cameraY+20 reaches mapHeight) or when the player is in the first 9 rows, where
    // centerCamera pins cameraY to 0.
    if(this.cameraY+20>=this.mapHeight||this.player.tileY<9)
    {
    	//不用游动
    	this.offsetY=0;
    }
    // The same rule applies horizontally, with the 15-column view and the 7-column centre.
    if(this.cameraX+15>=this.mapWidth||this.player.tileX<7)
    {
    	//不用游动
    	this.offsetX=0;
    }
    final int leftx = this.cameraX * 16 + this.offsetX;
    final int topy = this.cameraY * 16 + this.offsetY;
    GameUtil.drawImageRegion(graphics, this.baseBuffer,
                         leftx,
                         topy,
                         240,
                         320,
                         0,0);
    return;
  }

  /**
   * 绘制地图的顶层数据
   * @param graphics Graphics
   */
  public final void paintUpper(Graphics graphics)
  {
    // Must follow paint in a frame, since it uses the camera and offsets paint just set. Only the
    // visible window of the top layer is drawn.
    int firstX = this.cameraX;
    int firstY = this.cameraY;
    int lastX = this.cameraX + (this.viewWidth / 16);
    int lastY = this.cameraY + (this.viewHeight / 16);

    //视口在纵向偏移时多绘制一行
    if(this.player.stepOffsetY>0)
    {
    	// During a step the view is shifted, so one extra row on each side is included, clamped to
    	// the map; the column case below works the same way.
    	firstY = this.cameraY-1;
    	if(firstY<0)firstY=0;
    	lastY = this.cameraY + (this.viewHeight / 16)+1;
    	if(lastY>this.mapHeight)
    		lastY=this.mapHeight;
    }
    //视口在横向偏移时多绘制一列
    if(this.player.stepOffsetX>0)
    {
    	firstX = this.cameraX-1;
    	if(firstX<0)firstX=0;
    	lastX = this.cameraX + (this.viewWidth / 16)+1;
    	if(lastX>this.mapWidth)lastX=this.mapWidth;
    }

     for (int i = firstX; i < lastX; i++) //mapTilesX
     {
       for (int j = firstY; j < lastY; j++) //mapTilesY
       {
         if (this.upperTiles[i][j] != -1)
         {
           // A tile in column i lands at (i - cameraX)*16 - offsetX. With i = cameraX+2 and
           // offsetX 4, that is x 28.
           final int tileCol = this.upperTiles[i][j] & 0x0f;
           final int tileRow = (this.upperTiles[i][j] & 0xf0) >> 4;
           //需要对边界进行修剪
           GameUtil.drawClippedRegion(graphics, this.upperTileset,
                                tileCol << 4, tileRow << 4, 16, 16,
                                ( (i - this.cameraX) << 4) - this.offsetX,
                                ( (j - this.cameraY) << 4) - this.offsetY);
         }
       }
     }
    return;
  }

  /**
   * 是否可以走&不存在障碍
   * @param x int
   * @param y int
   * @return boolean
   */
  public final boolean isWalkable(int x, int y)
  {
    //被阻挡的话也返回false
    if ( (x >= 0) && (y >= 0) && x<this.mapWidth && y<this.mapHeight)
    {
      // Outside the map the answer is false as well.
      if (this.walkable[x][y]==false)
      {
        return false;
      }
      else
      {
        return true;
      }
    }
    return false;
  }

  /**
   * 根据玩家位置移动视口
   * @param x int 瓦片坐标
   * @param y int 瓦片坐标
   */
  public final void centerCamera(int x,int y)
  {
    //设置主角的位置
    this.cameraX = x-7;//中心点
    // The player sits 7 columns and 9 rows from the top-left. Example: mapWidth 30 and player x 25
    // give 18, which is clamped to 30 - 15 = 15.
    this.cameraY = y-9;//中心点
    if (this.cameraX < 0)
    {
      this.cameraX = 0;
    }
    //地图视宽在地图的后面
    if (this.cameraX > (this.mapWidth - (this.viewWidth / 16)))
    {
      this.cameraX = this.mapWidth - (this.viewWidth / 16);
    }
    if (this.cameraY < 0)
    {
      this.cameraY = 0;
    }
    if (this.cameraY > (this.mapHeight - (this.viewHeight / 16)))
    {
      this.cameraY = this.mapHeight - (this.viewHeight / 16);
    }
  }

  /**
   * 触发率
   * @return int 遇到的怪物ID，没有遇怪返回0
   */
  public final int rollEncounter()
  {
    // An encounter happens when the first roll is below encounterRate. A second roll then picks a
    // level from encounterTable, and a third picks a column of the game's dropTable row for that
    // level, so level 1 reads row 0.
    int roll = GameUtil.randomInt(100);
    //
    if (roll < this.encounterRate)
    {
    	//roll 0..9
    	roll = GameUtil.randomInt(10);
    	//级别
    	byte level = this.encounterTable[roll];
        roll = GameUtil.randomInt(10);
        int scriptId = this.game.dropTable[level-1][roll];
        //遇怪了
        return scriptId;
      }
    //没有遇怪
    return 0;
  }

  /**
   * 判断是否在视角范围内
   * @param posX int
   * @param posY int
   * @return boolean
   */
  public final boolean isInView(int posX,int posY)
  {
    // The 15×20 window matches the 240×320 view at 16 pixels per tile; offsets are not considered.
    if (posX >= this.cameraX && posX<this.cameraX + 15
        && posY >= this.cameraY && posY<this.cameraY + 20)
    {
      return true;
    }
    return false;
  }

  /**
   * 绘制小地图
   * @param g Graphics
   * @param x int
   * @param y int
   */
  public final void paintMinimap(Graphics g,int x, int y)
  {
    //绘制可走区域
    g.setColor(0x5b, 0x57, 0x55);
    // Draws one pixel per tile at (x + tileX, y + tileY). Walkable cells are filled in the first
    // colour, then event positions in the second, so events show over the walkable area.
    for (int dsx = 0; dsx < this.mapWidth; dsx++)
    {
      final int ax = x+ dsx ;
      for (int dsy = 0; dsy < this.mapHeight; dsy++)
      {
        final int ay = y+ dsy ;
        if (this.walkable[dsx][dsy])
        {
          g.fillRect(ax, ay, 1, 1);
        }
      }
    }
    //绘制事件点
    g.setColor(0xffff);
    for (int idx=0;idx<this.eventCount;idx++)
    {
        final int ax = x+ this.events[idx].x ;
        final int ay = y+ this.events[idx].y;
        g.fillRect(ax, ay, 1, 1);
    }
  }

  /**
   * 事件实体
   */
  private class MapEvent
  {
    /**事件位置*/
    byte x;
    byte y;
    /**触发方式*/
    byte trigger;
    /**效果ID*/
    short effectId;
    /**
     * Filled from the 10-byte records parsed in loadMapInfo. trigger is matched against
     * triggerEvent's event argument, and effectId, effectType, eventCode and eventParam are passed
     * to game.playEffect in that order.
     */
    byte effectType;
    /**事件码*/
    byte eventCode;
    /**事件参数*/
    byte eventParam;
  }
}
