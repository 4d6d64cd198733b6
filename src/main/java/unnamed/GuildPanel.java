/*
 * Drives the guild panel as a small state machine held in `state`, with the states listed in the
 * class comment. Packet loaders (`onListPacket`, `loadApplicants`, `loadMembersDetail`,
 * `loadInfo`) and the open methods fill the shared `items` array or the text fields, then switch
 * `state`. `handleInput` then reads keys for the current state and sends requests through
 * `screen.controller`, while `paint` draws the same state. The result callbacks change the row at
 * `cursor`, so `cursor` must still point at the row the request was sent for. `initPanel` must run
 * before `paint` draws any state other than 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 帮派界面逻辑
 *
 * 状态：
 *   1 = 确认对话框         2 = 帮派列表(简略)    3 = 帮派列表(详细)
 *   4 = 帮派详情(申请加入) 5 = 入帮申请列表      6 = 申请操作菜单
 *   7 = 帮派成员列表       8 = 成员操作菜单      9 = 调整位价菜单
 *   10 = 帮派信息展示      11 = 逐出帮派确认
 */
public final class GuildPanel {

    // 岗位名称
    public static String[] RANK_NAMES = { "帮主", "副帮主", "长老", "堂主", "帮众" };
    // 建筑名称
    public static String[] BUILDING_NAMES = { "帮派", "金库", "研究所", "练功房", "工作房", "厢房", "资材库" };

    /**
     * Read by `loadInfo`, drawn on the first info page, and used by `costB` and by the index-0
     * case of `costH` through `costK`.
     */
    public byte tier;           // 帮派等级
    public byte flag;
    /**
     * Filled by `loadInfo` from the first four bytes after `data[0]`, and drawn at (38, 110) on
     * info page 1.
     */
    public int amount;
    public short minorCount;

    /**
     * The cost helpers index this array directly as 0 to 5; `costH`–`costK` reach it as
     * `levels[idx - 1]`, so their `idx` runs from 1 to 6.
     */
    public byte[] levels = new byte[6];      // 建筑等级
    public byte[] tradeCaps = new byte[10];
    public byte[] skillCaps = new byte[8];

    /**
     * One array shared by the guild lists, the applicant list and the member list. Each
     * `TradeItem` is reused: `id` and `name` always; `count` holds the list's trailing short or a
     * member's 1-based rank; `price` holds a member's flag byte.
     */
    private TradeItem[] items = null;
    /**
     * Number of valid rows in `items`. Slots at or past `count` may still hold entries from an
     * earlier list.
     */
    private int count = 0;
    private GameScreen screen;
    /**
     * `title`, `body` and `subtitle` are reused by several states. They hold the name and text for
     * a new guild in state 1, the guild details in state 4, and the guild info in state 10.
     */
    public String title;
    public String body;
    /**
     * Starts at 0. Neither `handleInput` nor `paint` has a branch for 0, so the panel does nothing
     * until a loader or an open method sets a state.
     */
    private byte state;
    public String subtitle;

    public short bonus;
    public int attrB;
    public int attrA;
    public short limit;
    public short attrC;
    public byte upgradingBuilding;      // 正在升级的建筑类型索引，小于 0 表示无

    /**
     * Null until `initPanel` runs. Every drawing branch of `paint` calls `setCurrent` on it.
     */
    private Animation anim;
    /**
     * Meaning depends on the state: the button in state 1, the selected row of a list (kept while
     * popups are open so requests can use it), and the page (0 or 1) in state 10.
     */
    private byte cursor;
    /**
     * Selected entry of a popup menu or two-button choice (states 4, 6, 8, 9, 11). The same
     * variable also serves as the parent menu's index when a popup returns to it.
     */
    private byte subCursor;
    /**
     * Index of the first visible list row. The member list moves it in steps of 10; the other
     * lists move it one row at a time.
     */
    private byte scrollTop;
    public byte tag;
    public byte researchSkill;  // 帮派当前研究：GameStrings.skillNames 的 1 起下标
    public byte researchTrade;  // 帮派当前研究：GameStrings.tradeNames 的 1 起下标
    // 进入帮派（69/71）时由 GameScreen 解析填入
    public int prosperity;
    public short memberCount;
    public short maxMembers;
    public byte rank;
    public byte stage;
    public byte status;
    public short territory;
    // 脚本取值（GameScreen.getValue）读取
    public int id;
    public int score;
    // 帮派大厅学习技能：资材消耗、贡献累计
    public int materials;
    public int points;

    /**
     * With state 0, nothing is drawn and no keys are handled until a loader or open method runs.
     */
    public GuildPanel(GameScreen screen) {
        this.screen = screen;
        this.state = 0;
    }

    /**
     * Loads the "menu" image into a new `Animation`. `paint` draws its frames 5–8, 10, 12 and 13.
     */
    public final void initPanel() {
        this.anim = new Animation();
        this.anim.loadImage("menu", "menu");
    }

    /**
     * On confirm with cursor 0, `handleInput` sends these two strings to `reqCreateBangpai`.
     */
    public final void openConfirm(String title, String body) {
        this.state = 1;
        this.cursor = 0;
        this.title = title;
        this.body = body;
    }

    /**
     * 处理帮派列表数据包
     *
     * data[0]=类型(0=简略,其他=详细), [2]=条目数量
     * 每条记录: 4字节ID + 2字节名称长度 + 名称 + 2字节附加数据
     */
    public final void onListPacket(byte[] data, int length) {
        // `type` 0 selects the brief list (state 2); any other value selects the detailed list
        // (state 3). `data[1]` is never read.
        byte type = data[0];
        // The count is a signed byte, so a value above 127 reads as negative and the loop below
        // runs zero times.
        byte entryCount = data[2];
        GameUtil.printBytes(data, length);
        // The 20-slot array is created once (loadMembersDetail grows it for a longer member list)
        // and shared by every list loader. Loading one list overwrites the entries of the previous
        // one.
        if (this.items == null)
            this.items = new TradeItem[20];
        this.count = 0;
        // Entries start after the type byte, the skipped byte and the count. With a 6-byte name,
        // the first entry spans bytes 3 to 16 (id 3–6, length 7–8, name 9–14, trailing short
        // 15–16), and the next entry starts at 17.
        int pos = 3;
        for (int i = 0; i < entryCount; i++) {
            if (this.items[this.count] == null)
                this.items[this.count] = new TradeItem();
            this.items[this.count].id = GameUtil.readIntLittle(data, pos);
            pos += 4;
            short nameLen = GameUtil.readShortLittle(data, pos);
            pos += 2;
            this.items[this.count].name = GameUtil.readString16(data, pos, nameLen);
            pos += nameLen;
            // The trailing short is drawn in the last column: at x 144 in state 2, at x 156 in
            // state 3.
            this.items[this.count].count = GameUtil.readShortLittle(data, pos);
            pos += 2;
            this.count++;
        }
        System.out.println("recvListbangpai:" + this.count + " type=" + type);
        this.state = (type == 0) ? (byte) 2 : (byte) 3;
        // Both reset so the cursor cannot point past the end of a shorter new list.
        this.scrollTop = 0;
        this.cursor = 0;
    }

    /**
     * Hands the screen back through `clearTrade`. `state` itself is not changed here.
     */
    private void close() {
        this.screen.clearTrade();
    }

    /**
     * 输入处理，按 state 分发按键事件
     */
    public final void handleInput() {

        // Two buttons: cursor 0 is 确认 and 1 is 取消, matching the two rows that `paint` draws at y
        // 150.
        if (this.state == 1) {
            // 确认对话框
            if (this.screen.isKeyDown(4096)) {
                if (this.cursor > 0) {
                    this.cursor--;
                    return;
                }
            } else if (this.screen.isKeyDown(32768)) {
                if (this.cursor < 1) {
                    this.cursor++;
                    return;
                }
            } else if (this.screen.isKeyDown(65536) || this.screen.isKeyDown(131072)) {
                // Both key codes confirm. In most states below they are tested together in the
                // same way.
                if (this.cursor == 0) {
                    if (this.title.length() >= 2)
                        this.title.length();
                    this.body.length();
                    // Sends the name and text given to `openConfirm`, then closes the panel.
                    // Choosing 取消 just closes it.
                    this.screen.controller.reqCreateBangpai(this.title, this.body);
                    close();
                    return;
                }
                close();
                return;
            }
            return;
        }

        if (this.state == 2) {
            // 帮派列表（简略）
            if (this.screen.isKeyDown(4096)) {
                if (this.cursor > 0) {
                    this.cursor--;
                    if (this.scrollTop > this.cursor)
                        this.scrollTop--;
                    return;
                }
            } else if (this.screen.isKeyDown(32768)) {
                // The bound is `cursor < count`, so the cursor can rest one step past the last
                // row. Confirming there sends no request but still closes the panel.
                if (this.cursor < this.count) {
                    this.cursor++;
                    // scrollTop follows the cursor past the last row paint draws (y 180).
                    if (50 + (this.cursor - this.scrollTop) * (GameUtil.fontHeight() + 2) + GameUtil.fontHeight() > 180)
                        this.scrollTop++;
                    return;
                }
            } else if (this.screen.isKeyDown(65536) || this.screen.isKeyDown(131072)) {
                if (this.cursor < this.count) {
                    // Sends the selected guild's id, then closes the panel whether or not a
                    // request was sent.
                    this.screen.controller.reqGuildRespond(this.items[this.cursor].id);
                }
                close();
                return;
            } else if (this.screen.isKeyDown(262144)) {
                close();
                return;
            }
            return;
        }

        if (this.state == 7) {
            // 帮派成员列表（每页10人）
            if (this.screen.isKeyDown(4096)) {
                // The cursor stays inside the current ten-row page: up stops at `scrollTop`, and
                // down stops at `scrollTop + 9` or at the last row.
                if (this.cursor > this.scrollTop)
                    this.cursor--;
                else
                    return;
            } else if (this.screen.isKeyDown(32768)) {
                if (this.cursor >= this.count - 1 || this.cursor >= this.scrollTop + 9)
                    return;
                this.cursor++;
            } else if (this.screen.isKeyDown(8192)) {
                if (this.scrollTop > 0) {
                    // Jumps back one page and puts the cursor on its first row. Example:
                    // `scrollTop` 20 becomes 10 and the cursor becomes 10.
                    this.scrollTop -= 10;
                    this.cursor = this.scrollTop;
                }
                return;
            } else if (this.screen.isKeyDown(16384)) {
                // Moves forward only if the next page has at least one row. With 25 members,
                // `scrollTop` goes from 10 to 20, but not to 30.
                if (this.scrollTop + 10 < this.count) {
                    this.scrollTop += 10;
                    this.cursor = this.scrollTop;
                }
                return;
            } else if (this.screen.isKeyDown(65536) || this.screen.isKeyDown(131072)) {
                // Opens the member popup (state 8) for the row under the cursor, starting at its
                // first entry.
                if (this.cursor < this.count) {
                    this.state = 8;
                    this.subCursor = 0;
                }
                return;
            } else if (this.screen.isKeyDown(262144)) {
                close();
                return;
            }
            return;
        }

        if (this.state == 3 || this.state == 5) {
            // 帮派列表（详细）/ 入帮申请列表
            if (this.screen.isKeyDown(4096)) {
                if (this.cursor > 0) {
                    this.cursor--;
                    if (this.scrollTop > this.cursor)
                        this.scrollTop--;
                    return;
                }
            } else if (this.screen.isKeyDown(32768)) {
                // Unlike the brief list, the cursor here stops on the last row (`count - 1`).
                if (this.cursor < this.count - 1) {
                    this.cursor++;
                    // scrollTop follows the cursor past the last row paint draws (state 3 ends
                    // at y 180, state 5 at y 310).
                    if (50 + (this.cursor - this.scrollTop) * (GameUtil.fontHeight() + 2) + GameUtil.fontHeight() > (this.state == 3 ? 180 : 310))
                        this.scrollTop++;
                    return;
                }
            } else if (this.screen.isKeyDown(65536) || this.screen.isKeyDown(131072)) {
                if (this.state == 3) {
                    if (this.cursor < this.count) {
                        // Queries the selected guild. The state stays 3 here; the panel only moves
                        // to the detail view when `openApply` is later called, and the cursor
                        // still marks this row.
                        this.screen.controller.reqQueryBangpai(this.items[this.cursor].id, true);
                        return;
                    }
                } else if (this.state == 5) {
                    if (this.cursor < this.count) {
                        // `subCursor` is not reset, so the popup reopens on the choice made last
                        // time.
                        this.state = 6;
                        return;
                    }
                } else if (this.cursor < this.count) {
                    this.state = 8;
                    this.subCursor = 0;
                    return;
                }
                return;
            } else if (this.screen.isKeyDown(262144)) {
                close();
                return;
            }
            return;
        }

        if (this.state == 4) {
            // 帮派详情面板（申请加入/取消）
            if (this.screen.isKeyDown(8192)) {
                // Two side-by-side buttons, 0 = 申请加入 and 1 = 取消, drawn 60 pixels apart by `paint`.
                if (this.subCursor > 0) {
                    this.subCursor--;
                    return;
                }
            } else if (this.screen.isKeyDown(16384)) {
                if (this.subCursor < 1) {
                    this.subCursor++;
                    return;
                }
            } else if (this.screen.isKeyDown(65536) || this.screen.isKeyDown(131072)) {
                if (this.subCursor == 0) {
                    // 申请加入（已有帮派时只提示）
                    System.out.println("<Debug>handle:" + this.screen.player.guildId + "," + this.screen.player.guildState);
                    // Applies when the player has no positive guild id or no positive guild state.
                    // The id comes from the detailed-list row still under `cursor`.
                    if (this.screen.player.guildId <= 0 || this.screen.player.guildState <= 0) {
                        this.screen.controller.reqApplyBangpai(this.items[this.cursor].id);
                        close();
                    } else {
                        this.screen.setMessageText("你已经有帮派了哦！");
                    }
                    return;
                } else {
                    // Cancel goes back to the detailed list with its rows unchanged.
                    this.state = 3;
                }
                return;
            } else if (this.screen.isKeyDown(262144)) {
                this.state = 3;
                return;
            }
            return;
        }

        if (this.state == 6) {
            // 申请操作菜单（信息查询/接受入帮/拒绝接受/关闭）
            if (this.screen.isKeyDown(4096)) {
                if (this.subCursor > 0) {
                    this.subCursor--;
                    return;
                }
            } else if (this.screen.isKeyDown(32768)) {
                // Four entries, 0 to 3: 信息查询, 接受入帮, 拒绝接受, 关闭.
                if (this.subCursor < 3) {
                    this.subCursor++;
                    return;
                }
            } else if (this.screen.isKeyDown(65536) || this.screen.isKeyDown(131072)) {
                if (this.subCursor == 0) {
                    // 信息查询：无操作
                } else if (this.subCursor == 1) {
                    // 接受入帮（需位阶足够）
                    if (this.screen.player.guildRank <= 3) {
                        this.state = 5;
                        // reqBangpaiReplyApply(id, 1) accepts and (id, 0) rejects. Either way the row is
                        // removed locally at once, without waiting for a reply, and removeItemAt
                        // keeps the cursor inside the shortened list.
                        this.screen.controller.reqBangpaiReplyApply(this.items[this.cursor].id, 1);
                        removeItemAt(this.cursor);
                    } else {
                        this.screen.setMessageText("你的位阶不够！");
                    }
                    return;
                } else if (this.subCursor == 2) {
                    // 拒绝接受（需位阶足够）
                    if (this.screen.player.guildRank <= 3) {
                        this.state = 5;
                        this.screen.controller.reqBangpaiReplyApply(this.items[this.cursor].id, 0);
                        removeItemAt(this.cursor);
                    } else {
                        this.screen.setMessageText("你的位阶不够！");
                    }
                    return;
                } else {
                    // 关闭 returns to the applicant list without a request.
                    this.state = 5;
                    return;
                }
                return;
            } else if (this.screen.isKeyDown(262144)) {
                this.state = 5;
                return;
            }
            return;
        }

        if (this.state == 8) {
            // 成员操作弹出菜单（5项）
            if (this.screen.isKeyDown(4096)) {
                if (this.subCursor > 0) {
                    this.subCursor--;
                    return;
                }
            } else if (this.screen.isKeyDown(32768)) {
                // Five entries, 0 to 4, matching the five rows drawn by `paint`.
                if (this.subCursor < 4) {
                    this.subCursor++;
                    return;
                }
            } else if (this.screen.isKeyDown(65536) || this.screen.isKeyDown(131072)) {
                if (this.subCursor == 0) {
                    // [0]信息查询：无操作
                } else if (this.subCursor == 1) {
                    // [1]加为好友：无操作
                } else if (this.subCursor == 2) {
                    // [2]调整位价（需位阶足够）
                    if (this.screen.player.guildRank <= 2) {
                        this.state = 9;
                        this.subCursor = 0;
                    } else {
                        this.screen.setMessageText("你的位阶不够！");
                    }
                    return;
                } else if (this.subCursor == 3) {
                    // [3]逐出帮派
                    this.state = 11;
                    this.subCursor = 0;
                } else {
                    // [4]取消
                    this.state = 7;
                }
                return;
            } else if (this.screen.isKeyDown(262144)) {
                this.state = 7;
                return;
            }
            return;
        }

        if (this.state == 9) {
            // 调整位价弹出菜单（5项）
            if (this.screen.isKeyDown(4096)) {
                if (this.subCursor > 0) {
                    this.subCursor--;
                    return;
                }
            } else if (this.screen.isKeyDown(32768)) {
                if (this.subCursor < 4) {
                    this.subCursor++;
                    return;
                }
            } else if (this.screen.isKeyDown(65536) || this.screen.isKeyDown(131072)) {
                if (this.subCursor < 4) {
                    // Menu row r shows `RANK_NAMES[r + 1]`, and r + 2 is sent. That matches how
                    // `paint` shows a member's rank as `RANK_NAMES[count - 1]`. Example: row 0
                    // (副帮主) sends 2, and a member with count 2 is shown as 副帮主.
                    this.screen.controller.reqBangpaiSetPosition(this.subCursor + 2, this.items[this.cursor].id);
                    // Returns straight to the list. The row's displayed rank changes only when
                    // onRankResult reports success.
                    this.state = 7;
                }
                // subCursor==4 是取消，返回操作菜单
                else {
                    this.state = 8;
                    this.subCursor = 0;
                }
                return;
            } else if (this.screen.isKeyDown(262144)) {
                this.state = 8;
                this.subCursor = 0;
                return;
            }
            return;
        }

        if (this.state == 10) {
            // 帮派信息展示（两页切换）
            if (this.screen.isKeyDown(8192)) {
                // The left and right keys flip between page 0 (numbers) and page 1 (text). All
                // three exit keys close the panel.
                if (this.cursor == 1) {
                    this.cursor = 0;
                    return;
                }
            } else if (this.screen.isKeyDown(16384)) {
                if (this.cursor == 0) {
                    this.cursor = 1;
                    return;
                }
            } else if (this.screen.isKeyDown(65536) || this.screen.isKeyDown(131072) || this.screen.isKeyDown(262144)) {
                close();
            }
            return;
        }

        // state 11: 逐出帮派二次确认
        if (this.state == 11) {
            // `subCursor` 0 is yes and 1 is no. Only the two confirm keys leave this state.
            if (this.screen.isKeyDown(4096)) {
                if (this.subCursor == 1) {
                    this.subCursor = 0;
                    return;
                }
            } else if (this.screen.isKeyDown(32768)) {
                if (this.subCursor == 0) {
                    this.subCursor = 1;
                    return;
                }
            } else if (this.screen.isKeyDown(65536) || this.screen.isKeyDown(131072)) {
                if (this.subCursor == 0) {
                    // Only sends the request. The row is removed by `onKickResult` when the server
                    // reports success. Both answers return to the member list.
                    this.screen.controller.reqBangpaiKick(this.items[this.cursor].id);
                }
                this.state = 7;
                return;
            }
            return;
        }
    }

    /**
     * Shifts later rows up with `copyFrom`, so the `TradeItem` objects stay in their slots. Then
     * it clamps the cursor: with count 3 and cursor 2, count becomes 2 and cursor 1. Removing the
     * last row leaves count 0 and cursor 0.
     */
    private void removeItemAt(int idx) {
        for (int i = idx; i < this.count - 1; i++) {
            this.items[i].copyFrom(this.items[i + 1]);
        }
        this.count--;
        if (this.cursor > this.count - 1)
            this.cursor = (byte) (this.count - 1);
        if (this.cursor < 0)
            this.cursor = 0;
    }

    /**
     * 按当前状态绘制界面
     */
    public final void paint(Graphics g) {

        // Each panel draws frame 10 of the menu image as a backdrop, then its own frame at the
        // same point. Anchor 20 is the MIDP value for TOP|LEFT.
        if (this.state == 1) {
            // 确认对话框
            this.screen.drawBackground(g);
            this.anim.setCurrent(10);
            this.anim.draw(g, 120, 100, 0);
            this.anim.setCurrent(5);
            this.anim.draw(g, 120, 100, 0);
            g.setColor(65535);
            g.drawString(this.title, 60, 40 - GameUtil.fontHeight(), 20);
            GameUtil.drawWrappedText(g, this.body, 10, 66, 220, 65535, 0);
            g.setColor(16777215);
            g.drawString("确认", 30, 150, 20);
            g.drawString("取消", 30, 150 + GameUtil.fontHeight(), 20);
            // The cursor moves in fixed 16-pixel steps from y 150, one step for each button.
            this.screen.drawCursor(g, 10, 150 + this.cursor * 16);

        } else if (this.state == 2) {
            // 帮派列表（简略）
            this.screen.drawBackground(g);
            this.anim.setCurrent(10);
            this.anim.draw(g, 120, 100, 0);
            this.anim.setCurrent(7);
            this.anim.draw(g, 120, 100, 0);
            g.setColor(65535);
            int rowY = 50;
            // Same row pitch as the list below (font height + 2), measured from `scrollTop`, with
            // the +2 offset lining the cursor up with the text.
            this.screen.drawCursor(g, 10, rowY + (this.cursor - this.scrollTop) * (GameUtil.fontHeight() + 2) + 2);
            for (int i = this.scrollTop; i < this.count; i++) {
                // Stops at y 180. `handleInput` uses the same limit to decide when to scroll.
                if (rowY + GameUtil.fontHeight() > 180)
                    break;
                g.drawString(this.items[i].name, 30, rowY, 20);
                g.drawString(Integer.toString(this.items[i].count), 144, rowY, 20);
                rowY += GameUtil.fontHeight() + 2;
            }

        } else if (this.state == 3) {
            // 帮派列表（详细）
            this.screen.drawBackground(g);
            this.anim.setCurrent(10);
            this.anim.draw(g, 120, 100, 0);
            this.anim.setCurrent(6);
            this.anim.draw(g, 120, 100, 0);
            g.setColor(65535);
            int rowY = 50;
            this.screen.drawCursor(g, 10, rowY + (this.cursor - this.scrollTop) * (GameUtil.fontHeight() + 2) + 2);
            for (int i = this.scrollTop; i < this.count; i++) {
                if (rowY + GameUtil.fontHeight() > 180)
                    break;
                g.drawString(this.items[i].name, 30, rowY, 20);
                // The detailed list adds the guild id column between the name and the trailing
                // value.
                g.drawString(Integer.toString(this.items[i].id), 126, rowY, 20);
                g.drawString(Integer.toString(this.items[i].count), 156, rowY, 20);
                rowY += GameUtil.fontHeight() + 2;
            }

        } else if (this.state == 4) {
            // 帮派详情面板
            this.screen.drawBackground(g);
            this.anim.setCurrent(10);
            this.anim.draw(g, 120, 100, 0);
            this.anim.setCurrent(8);
            this.anim.draw(g, 120, 100, 0);
            g.setColor(65535);
            g.drawString(this.title, 60, 41 - GameUtil.fontHeight(), 20);
            g.drawString(this.subtitle, 60, 61 - GameUtil.fontHeight(), 20);
            GameUtil.drawWrappedText(g, this.body, 10, 80, 220, 65535, 0);
            // The cursor x is 20 or 80, just left of the buttons at x 40 and x 120. The labels are
            // centred vertically in a 26-pixel band starting at y 294.
            this.screen.drawCursor(g, 20 + this.subCursor * 60, 299);
            g.setColor(16777215);
            g.drawString("申请加入", 40, 294 + (26 - GameUtil.fontHeight()) / 2, 20);
            g.drawString("取消", 120, 294 + (26 - GameUtil.fontHeight()) / 2, 20);

        } else if (this.state == 5 || this.state == 6) {
            // 申请列表 + 弹出菜单
            this.screen.drawBackground(g);
            this.anim.setCurrent(10);
            this.anim.draw(g, 120, 100, 0);
            g.setColor(223, 199, 60);
            String applyTitle = "招收帮众";
            // Centres the heading on a 240-pixel width. The same width is assumed in the member
            // list.
            g.drawString(applyTitle, (240 - GameUtil.textWidth(applyTitle)) / 2, 10, 20);
            g.setColor(149, 149, 149);
            g.drawLine(5, 43, 230, 43);
            g.setColor(16777215);
            g.drawString("名字", 34, 30, 20);
            int applyY = 50;
            // Applicant rows run down to y 310, the same limit `handleInput` uses for state 5
            // scrolling.
            for (int i = this.scrollTop; i < this.count && applyY + GameUtil.fontHeight() <= 310; applyY += GameUtil.fontHeight() + 2, i++) {
                g.drawString(this.items[i].name, 34, applyY, 20);
            }
            if (this.state == 5) {
                this.screen.drawCursor(g, 10, 50 + (this.cursor - this.scrollTop) * (GameUtil.fontHeight() + 2));
            } else {
                // 弹出菜单（信息查询/接受入帮/拒绝接受/关闭）
                this.screen.drawTallFrame(g, 40, 40, 160, 120);
                // The popup rows and this cursor both step by font height, without the +2 used by
                // the lists.
                this.screen.drawCursor(g, 45, 50 + this.subCursor * GameUtil.fontHeight());
                g.drawString("信息查询", 60, 50, 20);
                int menuY = 50 + GameUtil.fontHeight();
                g.drawString("接受入帮", 60, menuY, 20);
                menuY += GameUtil.fontHeight();
                g.drawString("拒绝接受", 60, menuY, 20);
                menuY += GameUtil.fontHeight();
                g.drawString("关闭", 60, menuY, 20);
            }

        } else if (this.state == 7 || this.state == 8 || this.state == 9 || this.state == 11) {
            // 帮派成员列表
            this.screen.drawBackground(g);
            this.anim.setCurrent(10);
            this.anim.draw(g, 120, 100, 0);
            g.setColor(223, 199, 60);
            String memberTitle = "帮派成员";
            g.drawString(memberTitle, (240 - GameUtil.textWidth(memberTitle)) / 2, 10, 20);
            g.setColor(149, 149, 149);
            g.drawLine(5, 43, 235, 43);
            g.setColor(16777215);
            g.drawString("名字", 24, 30, 20);
            g.drawString("职务", 130, 30, 20);
            int memberY = 50;
            // Member rows use a fixed 24-pixel pitch, and the state-7 cursor uses the same 24, so
            // the cursor does not depend on font height.
            for (int i = this.scrollTop; i < this.scrollTop + 10 && i < this.count; i++) {
                // Members whose flag byte from `loadMembersDetail` is 1 get a different colour
                // from the rest.
                if (this.items[i].price == 1)
                    g.setColor(65280);
                else
                    g.setColor(16777215);
                g.drawString(this.items[i].name, 24, memberY, 20);
                // `count` is the 1-based rank from the member packet: 1 gives 帮主 and 5 gives 帮众.
                g.drawString(RANK_NAMES[this.items[i].count - 1], 130, memberY, 20);
                memberY += 24;
            }
            // Pages are ten rows, so `scrollTop` 20 shows page 3.
            int pageNum = this.scrollTop / 10 + 1;
            this.screen.drawNumberCentered(g, 1, 300, pageNum);
            if (this.state == 7) {
                // 列表内选中成员
                this.screen.drawCursor(g, 5, 50 + (this.cursor - this.scrollTop) * 24);
            } else if (this.state == 8 || this.state == 9) {
                // 成员操作弹出菜单（5项）
                this.screen.drawFrame(g, 40, 40, 160, GameUtil.fontHeight() * 5 + 30);
                g.setColor(16777215);
                g.drawString("信息查询", 70, 50, 20);
                g.drawString("加为好友", 70, 50 + (GameUtil.fontHeight() + 2), 20);
                g.drawString("调整位价", 70, 50 + (GameUtil.fontHeight() + 2) * 2, 20);
                g.drawString("逐出帮派", 70, 50 + (GameUtil.fontHeight() + 2) * 3, 20);
                g.drawString("取消", 70, 50 + (GameUtil.fontHeight() + 2) * 4, 20);
                if (this.state == 8) {
                    // Y=50+subCursor*(fontH+2)
                    this.screen.drawCursor(g, 50, 50 + this.subCursor * (GameUtil.fontHeight() + 2));
                } else {
                    // 调整位价子菜单（5项：4个岗位 + 取消）
                    this.screen.drawFrame(g, 60, 60, 160, GameUtil.fontHeight() * 5 + 30);
                    int rankMenuY = 70;
                    // Starts at index 1, skipping 帮主, so four ranks plus 取消 fill the rows that
                    // `subCursor` 0 to 4 select.
                    for (int i = 1; i < 5; i++) {
                        g.drawString(RANK_NAMES[i], 90, rankMenuY, 20);
                        rankMenuY += GameUtil.fontHeight() + 2;
                    }
                    g.drawString("取消", 90, rankMenuY, 20);
                    this.screen.drawCursor(g, 70, 70 + this.subCursor * (GameUtil.fontHeight() + 2));
                }
            } else {
                // state==11 逐出帮派确认
                this.screen.drawConfirmPrompt(g, "确定要将" + this.items[this.cursor].name + "逐出帮派？", this.subCursor);
            }

        } else if (this.state == 10) {
            // 帮派信息展示（两页，左右切换）
            this.screen.drawBackground(g);
            this.anim.setCurrent(10);
            this.anim.draw(g, 120, 100, 0);
            // Page 0 uses image frame 12 and page 1 uses frame 13.
            this.anim.setCurrent(12 + this.cursor);
            this.anim.draw(g, 120, 100, 0);
            g.setColor(0, 255, 255);
            g.drawString(this.title, 74, 30, 20);
            if (this.cursor != 0) {
                // 第2页：说明文字
                GameUtil.drawWrappedText(g, this.body, 10, 86, 220, 65535, 0);
                return;
            }
            // 第1页：数值信息
            g.drawString(this.subtitle, 74, 50, 20);
            // Six values in two columns (x 38 and 135) on rows y 71, 90 and 110: tier, attrA and
            // amount on the left; bonus, attrB and attrC on the right.
            this.screen.drawSignedNumber(g, 1, 0, 38, 71, this.tier);
            this.screen.drawSignedNumber(g, 1, 0, 38, 90, this.attrA);
            this.screen.drawSignedNumber(g, 1, 0, 38, 110, this.amount);
            this.screen.drawSignedNumber(g, 1, 0, 135, 71, this.bonus);
            this.screen.drawSignedNumber(g, 1, 0, 135, 90, this.attrB);
            this.screen.drawSignedNumber(g, 1, 0, 135, 110, this.attrC);
            String buildTitle;
            // A negative upgradingBuilding means no building is being upgraded. Otherwise it must be below
            // 7 to index BUILDING_NAMES.
            if (this.upgradingBuilding >= 0) {
                buildTitle = BUILDING_NAMES[this.upgradingBuilding] + "升级";
            } else {
                buildTitle = "无";
            }
            g.drawString(buildTitle, 74, 131, 20);
        }
    }

    /**
     * 加载帮派信息数据包
     *
     * 解析字段: amount, title, body, subtitle, tier, bonus, attrA, attrB, attrC, upgradingBuilding
     */
    public final void loadInfo(byte[] data, int length) {
        // data[0] is not read, and length is ignored. Layout: 4-byte amount, three strings each
        // with a 2-byte byte-length prefix, then 1-byte tier, 2-byte bonus, 4-byte attrA, 4-byte
        // attrB, 2-byte attrC, 1-byte upgradingBuilding. With string lengths 4, 10 and 6, the packet is 45
        // bytes and upgradingBuilding sits at index 44.
        int pos = 1;
        this.amount = GameUtil.readIntLittle(data, pos);
        pos += 4;
        short titleLen = GameUtil.readShortLittle(data, pos);
        pos += 2;
        this.title = GameUtil.readString16(data, pos, titleLen);
        pos += titleLen;
        short bodyLen = GameUtil.readShortLittle(data, pos);
        pos += 2;
        this.body = GameUtil.readString16(data, pos, bodyLen);
        pos += bodyLen;
        short subLen = GameUtil.readShortLittle(data, pos);
        pos += 2;
        this.subtitle = GameUtil.readString16(data, pos, subLen);
        pos += subLen;
        this.tier = data[pos];
        pos++;
        this.bonus = GameUtil.readShortLittle(data, pos);
        pos += 2;
        this.attrA = GameUtil.readIntLittle(data, pos);
        pos += 4;
        this.attrB = GameUtil.readIntLittle(data, pos);
        pos += 4;
        this.attrC = GameUtil.readShortLittle(data, pos);
        pos += 2;
        this.upgradingBuilding = data[pos];
        // Opens the info view on page 0. The loaded fields stay until the next `loadInfo`.
        this.state = 10;
        this.cursor = 0;
    }

    /**
     * 打开帮派详情面板（可申请加入）
     */
    public final void openApply(int guildId, String title, String body, int reserved, String from) {
        // guildId and reserved are not stored. subCursor keeps its previous value.
        this.title = title;
        this.body = body;
        this.subtitle = from;
        // `cursor` is left on the detailed-list row, and the apply action in state 4 reads it.
        this.state = 4;
    }

    /**
     * 加载入帮申请列表数据包
     *
     * data[1]为0时无数据, [3]=条目数量
     */
    public final void loadApplicants(byte[] data, int length) {
        int pos = 1;
        // A zero at `data[1]` returns with the state and the current list unchanged.
        if (data[1] == 0)
            return;
        pos++;
        pos++;
        pos++;
        // Entries start at byte 4 and hold only an id and a name. Example: a 4-byte name makes the
        // entry 4+2+4 = 10 bytes, so the next entry starts at 14.
        byte entryCount = data[3];
        if (this.items == null)
            this.items = new TradeItem[20];
        // Reused slots keep their old `count` and `price` values, but the applicant views only
        // draw names.
        this.count = 0;
        for (int i = 0; i < entryCount; i++) {
            if (this.items[this.count] == null)
                this.items[this.count] = new TradeItem();
            this.items[this.count].id = GameUtil.readIntLittle(data, pos);
            pos += 4;
            short nameLen = GameUtil.readShortLittle(data, pos);
            pos += 2;
            this.items[this.count].name = GameUtil.readString16(data, pos, nameLen);
            pos += nameLen;
            this.count++;
        }
        // Shows the applicant list with the cursor on the first row.
        this.state = 5;
        this.scrollTop = 0;
        this.cursor = 0;
    }

    /**
     * 加载帮派成员列表数据包（含职务和标志）
     */
    public final void loadMembersDetail(byte[] data, int length) {
        int pos = 1;
        // A zero at `data[1]` means no member data; the current list and state are kept.
        if (data[1] == 0)
            return;
        pos++;
        pos++;
        pos++;
        byte memberCount = data[3];
        // A member list may hold more than 20 (it pages by 10), so the array grows to fit it.
        if (this.items == null || this.items.length < memberCount)
            this.items = new TradeItem[Math.max(20, memberCount)];
        this.count = 0;
        for (int i = 0; i < memberCount; i++) {
            if (this.items[this.count] == null)
                this.items[this.count] = new TradeItem();
            this.items[this.count].id = GameUtil.readIntLittle(data, pos);
            pos += 4;
            short nameLen = GameUtil.readShortLittle(data, pos);
            pos += 2;
            this.items[this.count].name = GameUtil.readString16(data, pos, nameLen);
            pos += nameLen;
            // Each member entry ends with a rank byte (1 to 5, used to index `RANK_NAMES`) and a
            // flag byte. With a 6-byte name, an entry is 4+2+6+1+1 = 14 bytes.
            this.items[this.count].count = data[pos++];
            this.items[this.count].price = data[pos++];
            this.count++;
        }
        // Shows page 1 of the member list with the cursor on its first member.
        this.state = 7;
        this.scrollTop = 0;
        this.cursor = 0;
    }

    /**
     * 服务器返回成功（data[2]==1）时，从本地列表中移除当前条目
     */
    public final void onKickResult(byte[] data, int length) {
        // Success is at `data[2]` here but at `data[1]` in `onRemoveResult` and `onRankResult`.
        // The removed row is the one under `cursor`, which state 11 left on the kicked member.
        if (data[2] == 1)
            removeEntry(this.cursor);
    }

    /**
     * 服务器返回成功（data[1]==1）时，从本地列表中移除当前条目
     */
    public final void onRemoveResult(byte[] data, int length) {
        // Removes the row under the cursor when `data[1]` is 1; any other value leaves the list
        // unchanged.
        if (data[1] == 1)
            removeEntry(this.cursor);
    }

    /**
     * 服务器确认调整位价后，更新本地成员职务显示
     */
    public final void onRankResult(byte[] data, int length) {
        // On success, byte 6 holds the new 1-based rank, written to the row under `cursor`, which
        // state 9 left on the adjusted member.
        if (data[1] == 1) {
            this.items[this.cursor].count = data[6];
        } else {
            this.screen.setMessageText("调整位价失败");
        }
    }

    /**
     * Same shift-and-clamp as `removeItemAt`, but it copies the four fields one by one. Example:
     * count 1, cursor 0 gives count 0; the clamp first sets the cursor to -1, then raises it back
     * to 0.
     */
    private void removeEntry(int idx) {
        for (int i = idx; i < this.count - 1; i++) {
            this.items[i].id = this.items[i + 1].id;
            this.items[i].name = this.items[i + 1].name;
            this.items[i].count = this.items[i + 1].count;
            this.items[i].price = this.items[i + 1].price;
        }
        this.count--;
        if (this.cursor >= this.count)
            this.cursor = (byte) (this.count - 1);
        if (this.cursor < 0)
            this.cursor = 0;
    }

    // ---- 按建筑等级计算的数值 ----

    // 10000000 + levels[0] * 2000000
    public final int calcCostA() { return costA(this.levels[0]); }
    /**
     * Example: level 3 gives 10,000,000 + 6,000,000 = 16,000,000.
     */
    public final int costA(int level) { return 10000000 + level * 2000000; }

    // tier * 20 + levels[4] * 10
    public final int calcCostB() { return costB(this.levels[4]); }
    /**
     * Also depends on the guild tier: tier 2 and level 3 give 40 + 30 = 70.
     */
    public final int costB(int level) { return (this.tier * 20) + level * 10; }

    // 400 + levels[5] * 80
    public final int calcCostC() { return costC(this.levels[5]); }
    /**
     * Example: level 2 gives 400 + 160 = 560. `calcCostC` and `calcCostD` both read `levels[5]`.
     */
    public final int costC(int level) { return 400 + level * 80; }

    // 100 + levels[5] * 10
    public final int calcCostD() { return costD(this.levels[5]); }
    public final int costD(int level) { return 100 + level * 10; }

    // levels[1] * 250
    public final int calcCostE() { return costE(this.levels[1]); }
    /**
     * Grows linearly from 0 at level 0. Example: level 4 gives 1,000.
     */
    public final int costE(int level) { return 250 * level; }

    // levels[2] * 1000
    public final int calcCostF() { return costF(this.levels[2]); }
    /**
     * Example: level 3 gives 3,000.
     */
    public final int costF(int level) { return 1000 * level; }

    // levels[3] * 500
    public final int calcCostG() { return costG(this.levels[3]); }
    /**
     * Example: level 2 gives 1,000.
     */
    public final int costG(int level) { return 500 * level; }

    // ---- 按索引计算（0 取帮派等级，其余取 levels[idx - 1]） ----

    public final int costH(int idx) {
        int r;
        // Index 0 uses the tier (tier 2 gives 10,000,000). Index 2 reads `levels[1]` at 250,000 a
        // level. Other indices 1 to 6 read `levels[idx - 1]` at 100,000, so index 3 with
        // `levels[2]` = 4 gives 400,000.
        if (idx == 0) r = 5000000 * this.tier;
        else if (idx == 2) r = 250000 * this.levels[1];
        else r = 100000 * this.levels[idx - 1];
        return r;
    }

    public final int costI(int idx) {
        int r;
        // Example: tier 3 gives 1,200 for index 0. Index 1 with `levels[0]` = 2 gives 200 + 200 =
        // 400.
        if (idx == 0) r = 400 * this.tier;
        else r = 100 * this.levels[idx - 1] + 200;
        return r;
    }

    public final int costJ(int idx) {
        int r;
        // Same shape as `costI`, but 500 per tier level for index 0: tier 2 gives 1,000, while
        // index 2 with `levels[1]` = 3 gives 500.
        if (idx == 0) r = 500 * this.tier;
        else r = 200 + 100 * this.levels[idx - 1];
        return r;
    }

    public final int costK(int idx) {
        int r;
        // Example: index 0 with tier 2 gives 1,000. Index 4 with `levels[3]` = 2 gives 100 + 100 =
        // 200.
        if (idx == 0) r = 500 * this.tier;
        else r = 100 + 50 * this.levels[idx - 1];
        return r;
    }
}
