/*
 * Drives a menu panel that lists teams or team members, filled from byte records the game hands in
 * and steered by key codes. Each of the three load methods decodes records into a reused array and
 * sets mode. paint draws the list for that mode, and handleInput moves the cursor, opens a
 * four-entry action menu (modes 4 and 5) or sends a request through game.controller. initMenu must
 * run before paint, because every panel is drawn with the menu animation it creates. Mode 0 draws
 * nothing and handles no keys.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TeamScreen {
    /**
     * Allocated once, with 20 slots, by the first load and then reused; only the first memberCount
     * entries are current, and later slots may hold older records.
     */
    private TeamMember[] members = null;
    private GameScreen game;
    /**
     * selected indexes members, scrollTop is the first row paint draws, and actionIndex, from 0 to
     * 3, picks an entry in the action menu.
     */
    private byte selected, scrollTop, actionIndex;
    private Animation menu;
    private int memberCount = 0;
    // 1: teams to apply to, 2: recruit list, 3: team info, 4/5: action menu over list 2/3
    private byte mode;

    public TeamScreen(GameScreen game) {
        this.game = game;
        this.mode = 0;
    }

    public final void initMenu() {
        this.menu = new Animation();
        this.menu.loadImage("menu", "menu");
    }

    public final void loadJoinableTeams(byte data[], int length) {
        // The count sits at byte 2 and records start at byte 3. Each record is a little-endian int
        // id, a little-endian short name length, that many name bytes and one level byte, so a
        // record with a 4-byte name takes 11 bytes.
        int off = 1;
        off++;
        if (this.members == null) {
            this.members = new TeamMember[20];
        }
        off++;
        // end is the smaller of the given length and the array size, so reads stay within the
        // array even when length is larger.
        int end = Math.min(length, data.length);
        // The count is a signed byte, so values above 127 read as negative and are clamped to 0;
        // counts above 20 are cut to 20.
        this.memberCount = end > 2 ? data[2] : 0;
        if (this.memberCount < 0) {
            this.memberCount = 0;
        }
        if (this.memberCount > this.members.length) {
            this.memberCount = this.members.length;
        }
        for (int i = 0; i < this.memberCount; i++) {
            // A record that does not fit is dropped together with every record after it. With end
            // 14 and one 4-byte name, 3 + 6 = 9 and 9 + 4 + 1 = 14 both pass.
            if (off + 6 > end) {
                this.memberCount = i;
                break;
            }
            if (this.members[i] == null) {
                this.members[i] = new TeamMember();
            }
            this.members[i].id = GameUtil.readIntLittle(data, off);
            off += 4;
            short len = GameUtil.readShortLittle(data, off);
            off += 2;
            if (len < 0 || off + len + 1 > end) {
                this.memberCount = i;
                break;
            }
            this.members[i].name = GameUtil.readString16(data, off, len);
            off += len;
            this.members[i].level = data[off++];
        }
        // Every load puts the cursor and the scroll back on the first row.
        this.selected = 0;
        this.scrollTop = 0;
        this.mode = 1;
    }

    /**
     * Same record layout and truncation rules as loadJoinableTeams; only the resulting mode
     * differs.
     */
    public final void loadApplicants(byte data[], int length) {
        int off = 1;
        off++;
        if (this.members == null) {
            this.members = new TeamMember[20];
        }
        off++;
        int end = Math.min(length, data.length);
        this.memberCount = end > 2 ? data[2] : 0;
        if (this.memberCount < 0) {
            this.memberCount = 0;
        }
        if (this.memberCount > this.members.length) {
            this.memberCount = this.members.length;
        }
        for (int i = 0; i < this.memberCount; i++) {
            if (off + 6 > end) {
                this.memberCount = i;
                break;
            }
            if (this.members[i] == null) {
                this.members[i] = new TeamMember();
            }
            this.members[i].id = GameUtil.readIntLittle(data, off);
            off += 4;
            short len = GameUtil.readShortLittle(data, off);
            off += 2;
            if (len < 0 || off + len + 1 > end) {
                this.memberCount = i;
                break;
            }
            this.members[i].name = GameUtil.readString16(data, off, len);
            off += len;
            this.members[i].level = data[off++];
        }
        this.selected = 0;
        this.scrollTop = 0;
        this.mode = 2;
    }

    public final void loadTeamInfo(byte data[], int length) {
        int off = 1;
        if (this.members == null) {
            this.members = new TeamMember[20];
        }
        off++;
        int end = Math.min(length, data.length);
        // Here the count is at byte 1 and records start at byte 2, one byte earlier than in the
        // other two loads.
        this.memberCount = end > 1 ? data[1] : 0;
        if (this.memberCount < 0) {
            this.memberCount = 0;
        }
        if (this.memberCount > this.members.length) {
            this.memberCount = this.members.length;
        }
        for (int i = 0; i < this.memberCount; i++) {
            if (off + 6 > end) {
                this.memberCount = i;
                break;
            }
            if (this.members[i] == null) {
                this.members[i] = new TeamMember();
            }
            this.members[i].id = GameUtil.readIntLittle(data, off);
            off += 4;
            short len = GameUtil.readShortLittle(data, off);
            off += 2;
            if (len < 0 || off + len + 1 > end) {
                this.memberCount = i;
                break;
            }
            this.members[i].name = GameUtil.readString16(data, off, len);
            off += len;
            this.members[i].level = data[off++];
        }
        this.selected = 0;
        this.scrollTop = 0;
        this.mode = 3;
    }

    /**
     * Leaves mode and the loaded list unchanged.
     */
    private void closePanel() {
        this.game.clearBrowse();
    }

    /**
     * Centers the title across a 240-pixel width; anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    private void drawTitledPanel(Graphics g, String title) {
        this.game.drawBackground(g);
        this.menu.setCurrent(10);
        this.menu.draw(g, 120, 100, 0);
        g.setColor(223, 199, 60);
        g.drawString(title, (240 - GameUtil.textWidth(title)) / 2, 10, 20);
        g.setColor(149, 149, 149);
        g.drawLine(5, 43, 230, 43);
    }

    public final void paint(Graphics g) {
        if (this.mode == 1) {
            this.drawTitledPanel(g, "申请入队");
            g.setColor(16777215);
            g.drawString("队长名字", 34, 30, 20);
            g.drawString("队员数", 124, 30, 20);
            int y = 50;
            // Rows are fontHeight + 2 apart starting at y 50, and the cursor sits 2 pixels below
            // the top of row selected - scrollTop.
            this.game.drawCursor(g, 10, 50 + ((this.selected - this.scrollTop) * (GameUtil.fontHeight() + 2)) + 2);
            for (int i = this.scrollTop; i < this.memberCount; i ++) {
                // Rows stop once one would reach past y 180; with fontHeight 12, rows at y 50 to
                // 162 fit, nine in all.
                if (y + GameUtil.fontHeight() > 180) {
                    break;
                }
                g.drawString(this.members[i].name, 30, y, 20);
                g.drawString(Integer.toString(this.members[i].level), 144, y, 20);
                y += GameUtil.fontHeight() + 2;
            }
            return;
        }
        if (this.mode == 2 || this.mode == 4) {
            this.drawTitledPanel(g, "招收队员");
            g.setColor(16777215);
            g.drawString("名字", 34, 30, 20);
            g.drawString("等级", 124, 30, 20);
            int y = 50;
            for (int i = this.scrollTop; i < this.memberCount; i ++) {
                if (y + GameUtil.fontHeight() > 180) {
                    break;
                }
                g.drawString(this.members[i].name, 30, y, 20);
                g.drawString(Integer.toString(this.members[i].level), 144, y, 20);
                y += GameUtil.fontHeight() + 2;
            }
            if (this.mode == 2) {
                this.game.drawCursor(g, 10, 50 + ((this.selected - this.scrollTop) * (GameUtil.fontHeight() + 2)) + 2);
                return;
            }
            // Mode 4 draws the list without its cursor and overlays the action menu, whose four
            // entries are fontHeight apart, matching actionIndex 0 to 3.
            this.game.drawFrame(g, 70, 40, 100, 80);
            this.game.drawCursor(g, 50, 50 + this.actionIndex * GameUtil.fontHeight());
            g.drawString("信息查询", 70, 50, 20);
            int cy = 50 + GameUtil.fontHeight();
            g.drawString("接受入队", 70, cy, 20);
            cy += GameUtil.fontHeight();
            g.drawString("清出列表", 70, cy, 20);
            g.drawString("关闭", 70, cy + GameUtil.fontHeight(), 20);
            return;
        }
        if (this.mode == 3 || this.mode == 5) {
            this.drawTitledPanel(g, "队伍信息");
            g.setColor(16777215);
            g.drawString("名字", 34, 30, 20);
            g.drawString("等级", 124, 30, 20);
            int y = 50;
            for (int i = this.scrollTop; i < this.memberCount; i ++) {
                if (y + GameUtil.fontHeight() > 180) {
                    break;
                }
                g.drawString(this.members[i].name, 30, y, 20);
                g.drawString(Integer.toString(this.members[i].level), 144, y, 20);
                y += GameUtil.fontHeight() + 2;
            }
            if (this.mode == 3) {
                this.game.drawCursor(g, 10, 50 + ((this.selected - this.scrollTop) * (GameUtil.fontHeight() + 2)) + 2);
                return;
            }
            this.game.drawFrame(g, 70, 40, 100, 80);
            this.game.drawCursor(g, 50, 50 + this.actionIndex * GameUtil.fontHeight());
            g.drawString("信息查询", 70, 50, 20);
            int cy = 50 + GameUtil.fontHeight();
            g.drawString("加为好友", 70, cy, 20);
            cy += GameUtil.fontHeight();
            g.drawString("开除出队", 70, cy, 20);
            g.drawString("关闭", 70, cy + GameUtil.fontHeight(), 20);
            return;
        }
    }

    /**
     * Handles one key per call, checked in a fixed order, so when several codes are down only the
     * first matching branch acts.
     */
    public final void handleInput() {
        if (this.mode == 1) {
            if (this.game.isKeyDown(4096)) {
                if (this.selected > 0) {
                    this.selected--;
                    if (this.scrollTop > this.selected) {
                        this.scrollTop--;
                    }
                }
            } else if (this.game.isKeyDown(32768)) {
                // selected can step to memberCount, one past the last record; confirm does nothing
                // there because of the check below.
                if (this.selected < this.memberCount) {
                    this.selected++;
                    // scrollTop follows the cursor past the last row paint draws (y 180).
                    if (50 + (this.selected - this.scrollTop) * (GameUtil.fontHeight() + 2) + GameUtil.fontHeight() > 180) {
                        // With fontHeight 12, moving to row offset 9 gives 50 + 126 + 12 = 188,
                        // which is past 180, so the list scrolls by one.
                        this.scrollTop++;
                    }
                }
            } else if (this.game.isKeyDown(65536) || this.game.isKeyDown(131072)) {
                if (this.selected < this.memberCount) {
                    // Sends the join request for the chosen team id, then closes the panel.
                    this.game.controller.reqTeamJoin(this.members[this.selected].id);
                    closePanel();
                }
            } else if (this.game.isKeyDown(262144)) {
                closePanel();
            }
        } else if (this.mode == 2 || this.mode == 3) {
            if (this.game.isKeyDown(4096)) {
                if (this.selected > 0) {
                    this.selected--;
                    if (this.scrollTop > this.selected) {
                        this.scrollTop--;
                    }
                }
            } else if (this.game.isKeyDown(32768)) {
                if (this.selected < this.memberCount) {
                    this.selected++;
                    if (50 + (this.selected - this.scrollTop) * (GameUtil.fontHeight() + 2) + GameUtil.fontHeight() > 180) {
                        this.scrollTop++;
                    }
                }
            } else if (this.game.isKeyDown(65536) || this.game.isKeyDown(131072)) {
                if (this.selected < this.memberCount) {
                    // In mode 3 the action menu opens only when player.teamRole is 1; otherwise
                    // confirm has no effect. actionIndex is not reset, so the menu opens on the
                    // last entry used.
                    if (this.mode == 2) {
                        this.mode = 4;
                    } else if (this.game.player.teamRole == 1) {
                        this.mode = 5;
                    }
                }
            } else if (this.game.isKeyDown(262144)) {
                closePanel();
            }
        } else if (this.mode == 4) {
            if (this.game.isKeyDown(4096)) {
                if (this.actionIndex > 0) {
                    this.actionIndex--;
                }
            } else if (this.game.isKeyDown(32768)) {
                if (this.actionIndex < 3) {
                    this.actionIndex++;
                }
            } else if (this.game.isKeyDown(65536) || this.game.isKeyDown(131072)) {
                // mode is set back to 2 first, so every choice, including entries 0 and 3, closes
                // the menu.
                this.mode = 2;
                if (this.actionIndex != 0) {
                    if (this.actionIndex == 1) {
                        this.game.controller.reqTeamAccept(this.members[this.selected].id);
                        // The record is removed locally right after the request, so the list
                        // changes without a reload.
                        removeMember(this.selected);
                    } else if (this.actionIndex == 2) {
                        this.game.controller.reqTeamRefuse(this.members[this.selected].id);
                        removeMember(this.selected);
                    }
                }
            } else if (this.game.isKeyDown(262144)) {
                this.mode = 2;
            }
        } else if (this.mode == 5) {
            if (this.game.isKeyDown(4096)) {
                if (this.actionIndex > 0) {
                    this.actionIndex--;
                }
            } else if (this.game.isKeyDown(32768)) {
                if (this.actionIndex < 3) {
                    this.actionIndex++;
                }
            } else if (this.game.isKeyDown(65536) || this.game.isKeyDown(131072)) {
                // As in mode 4, the menu closes first; entry 1 sends reqAddHot and leaves the list
                // as it is.
                this.mode = 3;
                if (this.actionIndex != 0) {
                    if (this.actionIndex == 1) {
                        this.game.controller.reqAddHot(this.members[this.selected].id);
                    } else if (this.actionIndex == 2) {
                        // the player cannot kick themselves
                        if (this.members[this.selected].id == this.game.player.roleId) return;
                        this.game.controller.kickMember(this.members[this.selected].id);
                        removeMember(this.selected);
                    }
                }
            } else if (this.game.isKeyDown(262144)) {
                this.mode = 3;
            }
        }
    }

    /**
     * Fields are copied one slot left instead of moving references. This keeps a separate
     * TeamMember object in every slot, so a later load writing into one slot cannot change
     * another.
     */
    private void removeMember(int idx) {
        // Example with 3 members and selected 2: removing index 2 copies nothing, count becomes 2
        // and selected drops to 1; removing index 1 instead copies slot 2 into slot 1.
        int i = idx;
        for (; i < this.memberCount - 1; i ++) {
            this.members[i].id = this.members[i + 1].id;
            this.members[i].name = this.members[i + 1].name;
            this.members[i].level = this.members[i + 1].level;
        }
        this.memberCount--;
        // An emptied list gives -1 here, which the next check lifts back to 0.
        if (this.selected >= this.memberCount) {
            this.selected = (byte)(this.memberCount - 1);
        }
        if (this.selected < 0) {
            this.selected = 0;
        }
    }
}
