/*
 * Persists a mail client's account, settings, blocked-user list and per-user mail lists in a MIDP
 * record store, with fixed records 1 to 3 plus one added record per user, whose record id the
 * index in record 2 keeps. loadAccount runs first: it fills the fields from records 1 to 3 while
 * the store is open, or creates those records when no store exists. openUser then hands one user's
 * mails to MainCanvas.addMail and remembers that user, which saveMails relies on to pick the
 * record it writes. The public read and write methods open the store around their work;
 * loadSettings and loadIndex run inside loadAccount's open store.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Record 1 holds the account, record 2 the per-user mail index and record 3 the settings.
 */
public final class MailStore {
    /**
     * One scratch buffer serves every record read and write, so each method fills it and hands it
     * to the record store before the next record reuses it. Mails larger than it make it grow.
     */
    private byte[] buffer = new byte[3200];
    
    /**
     * account and password are filled from record 1 by loadAccount and written back by setAccount.
     */
    public String account = "";
    public String password = "";
    private MainCanvas listener;
    private RecordStore recordStore;
    /**
     * alertOn and soundOn mirror the first two bytes of record 3; a newly created store sets both
     * true.
     */
    public boolean alertOn;
    public boolean soundOn;
    /**
     * Only the first blockedCount entries count, and setBlocked keeps them packed without gaps;
     * ids are stored as shorts.
     */
    public short[] blockedUsers = new short[100];
    public short blockedCount = 0;
    /**
     * Holds 10 users and grows by 10 when full. A recordId of 0 marks a user that has no mail
     * record yet.
     */
    private MailIndexEntry[] userIndex = new MailIndexEntry[10];
    private int userCount = 0;
    private String storeName;
    /**
     * Set by openUser; saveMails writes the mails to this user's record, so openUser must run
     * before any save.
     */
    private int currentUserId;

    public MailStore(String storeName, MainCanvas listener) {
        this.storeName = storeName;
        this.listener = listener;
    }

    /**
     * Mail record layout: short count, then per item an int peerId, three strings each written as a
     * short byte length followed by UTF-16 chars (peerName, title, body), then one read
     * byte. For example, peerName "ab" takes 2 + 4 bytes.
     */
    public final void saveMails(Mail[] items, int count) {
        int pos = 0;
        System.out.println(new StringBuffer("saveMail:").append(count).toString());
        // The buffer grows to hold every mail: 11 bytes per mail plus two per char.
        int size = 2;
        for(int i = 0; i < count; ++i) {
            size += 11 + (items[i].peerName.length() + items[i].title.length() + items[i].body.length()) * 2;
        }
        if(size > buffer.length) {
            buffer = new byte[size];
        }
        // The count goes in only after the buffer has been grown, because growing replaces the
        // array and drops its contents.
        GameUtil.writeShortLittle(buffer, 0, count);
        pos = 0 + 2;
        
        for(int i = 0; i < count; ++i) {
            GameUtil.writeIntLittle(buffer, pos, items[i].peerId);
            pos += 4;
            int length = items[i].peerName.length() * 2;
            GameUtil.writeShortLittle(buffer, pos, length);
            pos += 2;
            GameUtil.writeChars(buffer, pos, items[i].peerName);
            pos += length;
            length = items[i].title.length() * 2;
            GameUtil.writeShortLittle(buffer, pos, length);
            pos += 2;
            GameUtil.writeChars(buffer, pos, items[i].title);
            pos += length;
            length = items[i].body.length() * 2;
            GameUtil.writeShortLittle(buffer, pos, length);
            pos += 2;
            GameUtil.writeChars(buffer, pos, items[i].body);
            pos += length;
            if(items[i].read) {
                buffer[pos] = 1;
            } else {
                buffer[pos] = 0;
            }

            ++pos;
        }

        // A user missing from the index gets a new entry with recordId 0, so the branch below adds
        // a record for them.
        int slot = findUserIndex(currentUserId);
        System.out.println(new StringBuffer("savemail:").append(currentUserId).append(",").append(slot).toString());
        System.out.println(new StringBuffer("savemail:").append(userCount).toString());
        int indexPos;
        if(slot == -1) {
            // Grows by 10 only when every slot is taken; loadIndex may have left the array exactly
            // full.
            if(userCount == userIndex.length) {
                MailIndexEntry[] grown = new MailIndexEntry[userCount + 10];
                System.arraycopy(userIndex, 0, grown, 0, userCount);
                userIndex = grown;
            }
            userIndex[userCount] = new MailIndexEntry();
            userIndex[userCount].userId = currentUserId;
            userIndex[userCount].recordId = 0;
            slot = userCount;
            ++userCount;
        }

        // recordId 0 means no mail record exists yet, so a new record is added and its id stored
        // before the index is rewritten.
        if(userIndex[slot].recordId == 0) {
            try {
                openStore();
                int recordId = recordStore.addRecord(buffer, 0, pos);
                userIndex[slot].recordId = recordId;
                indexPos = 0;
                // The mail bytes were already handed to addRecord, so the buffer is reused for the
                // index: a short count, then 8 bytes per user (userId, recordId). Three users give
                // 26 bytes.
                GameUtil.writeShortLittle(buffer, 0, userCount);
                indexPos += 2;

                for(int entry = 0; entry < userCount; ++entry) {
                    GameUtil.writeIntLittle(buffer, indexPos, userIndex[entry].userId);
                    indexPos += 4;
                    GameUtil.writeIntLittle(buffer, indexPos, userIndex[entry].recordId);
                    indexPos += 4;
                }

                // Record 2 is rewritten on every save so the new user's record id survives a
                // restart.
                recordStore.setRecord(2, buffer, 0, indexPos);
                closeStore();
                return;
            } catch (Exception e) {
                System.out.println("RMS写入新用户邮件失败!");
                try {
                    closeStore();
                } catch (Exception e2) {
                }
                return;
            }
        } else {
            try {
                openStore();
                // An existing user's record is overwritten in place with the whole mail list.
                recordStore.setRecord(userIndex[slot].recordId, buffer, 0, pos);
                indexPos = 0;
                GameUtil.writeShortLittle(buffer, 0, userCount);
                indexPos += 2;

                for(int entry = 0; entry < userCount; ++entry) {
                    GameUtil.writeIntLittle(buffer, indexPos, userIndex[entry].userId);
                    indexPos += 4;
                    GameUtil.writeIntLittle(buffer, indexPos, userIndex[entry].recordId);
                    indexPos += 4;
                }

                recordStore.setRecord(2, buffer, 0, indexPos);
                closeStore();
                return;
            } catch (Exception e) {
                System.out.println("RMS写入老用户邮件失败!");
                System.out.println(e.toString());
                try {
                    closeStore();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Errors are swallowed, so a failed load leaves the listener with no mails, but the user is
     * still remembered below for the next save.
     */
    public final void openUser(int userId) {
        try {
            openStore();
            loadMails(userId);
            closeStore();
        } catch (Exception e) {   
        }

        currentUserId = userId;
    }

    /**
     * Linear search over the loaded index; returns the slot, or -1 when the user has no entry.
     */
    private int findUserIndex(int userId) {
        for(int i = 0; i < userCount; ++i) {
            if(userIndex[i].userId == userId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Requires the store to be open. Mails reach the listener in the order they were saved; a user
     * missing from the index adds nothing.
     */
    private void loadMails(int userId) {
        int pos = 0;
        int slot = findUserIndex(userId);
        currentUserId = userId;
        if(slot >= 0) {
            try {
                // The buffer grows to the stored record's size before reading, since getRecord
                // needs room for the whole record.
                int size = recordStore.getRecordSize(userIndex[slot].recordId);
                if(size > buffer.length) {
                    buffer = new byte[size];
                }
                recordStore.getRecord(userIndex[slot].recordId, buffer, 0);
                short mailCount = GameUtil.readShortLittle(buffer, 0);
                pos += 2;
                System.out.println(new StringBuffer("loadMail:").append(mailCount).toString());
                
                for(int i = 0; i < mailCount; ++i) {
                    int index = GameUtil.readIntLittle(buffer, pos);
                    pos += 4;
                    short length = GameUtil.readShortLittle(buffer, pos);
                    pos += 2;
                    String path = GameUtil.readString16(buffer, pos, length);
                    pos += length;
                    length = GameUtil.readShortLittle(buffer, pos);
                    pos += 2;
                    String title = GameUtil.readString16(buffer, pos, length);
                    pos += length;
                    length = GameUtil.readShortLittle(buffer, pos);
                    pos += 2;
                    String description = GameUtil.readString16(buffer, pos, length);
                    pos += length;
                    boolean selected;
                    // Only a byte equal to 1 counts as read, matching what saveMails writes.
                    if(buffer[pos] == 1) {
                        selected = true;
                    } else {
                        selected = false;
                    }

                    ++pos;
                    listener.addMail(index, path, title, description, selected);
                    
                }
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        }
    }

    /**
     * Requires the store to be open. Record 3 holds an alert byte, a sound byte, a short count and
     * one short per blocked id; any nonzero flag byte counts as on. On an exception the fields
     * keep whatever was read up to that point.
     */
    private void loadSettings() {
        int pos = 0;
        try {
            recordStore.getRecord(3, buffer, 0);
            if(buffer[pos++] == 0) {
                alertOn = false;
            } else {
                alertOn = true;
            }

            if(buffer[pos++] == 0) {
                soundOn = false;
            } else {
                soundOn = true;
            }

            blockedCount = GameUtil.readShortLittle(buffer, pos);
            pos += 2;

            for(int i = 0; i < blockedCount; ++i) {
                blockedUsers[i] = GameUtil.readShortLittle(buffer, pos);
                pos += 2;
            }

            return;
        } catch (Exception e) {
        }
    }

    /**
     * Requires the store to be open. Reads the layout saveMails writes to record 2; a count above
     * the array size replaces the array with one of exactly that size.
     */
    private void loadIndex() {
        try {
        	
            recordStore.getRecord(2, buffer, 0);
            userCount = GameUtil.readShortLittle(buffer, 0);
            int pos = 0 + 2;
            if(userCount > userIndex.length) {
                userIndex = new MailIndexEntry[userCount];
            }

            for(int i = 0; i < userCount; ++i) {
                userIndex[i] = new MailIndexEntry();
                userIndex[i].userId = GameUtil.readIntLittle(buffer, pos);
                pos += 4;
                userIndex[i].recordId = GameUtil.readIntLittle(buffer, pos);
                pos += 4;
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Returns true only when an existing store was opened and read; when none exists, createStore
     * writes empty records and this still returns false.
     */
    public final boolean loadAccount() {
        boolean loaded = false;
        int pos = 0;
        try {
            if(openStore()) {
                recordStore.getRecord(1, buffer, 0);
                short lenAccount;
                // Lengths are in bytes, so the password length sits at 2 + lenAccount. For
                // example, account "ab" puts it at offset 6.
                if((lenAccount = GameUtil.readShortLittle(buffer, 0)) > 0) {
                    account = GameUtil.readString16(buffer, 2, lenAccount);
                }
                pos += 2 + lenAccount;
                short lenPassword = GameUtil.readShortLittle(buffer, pos);
                pos += 2;
                if(lenPassword > 0) {
                    password = GameUtil.readString16(buffer, pos, lenPassword);
                }
                loaded = true;
                // Settings and index are read here, while the store is still open, because neither
                // opens it.
                loadSettings();
                loadIndex();
            }
            else
            {
                createStore();
            }
            closeStore();
        } catch (Exception e) {
        }
        return loaded;
    }

    /**
     * Opens without creating; the result reflects whether recordStore holds a store object.
     */
    private boolean openStore() {
        try {
            recordStore = RecordStore.openRecordStore(storeName, false);
        } catch (Exception e) {	
        }
        if(recordStore == null) {
            
            return false;
        } else {
            return true;
        }
    }

    /**
     * Leaves the store open; loadAccount closes it after the call.
     */
    public final boolean createStore() throws Exception {
        try {
            recordStore = RecordStore.openRecordStore(this.storeName, true);
        } catch (Exception e) {
        }

        if(recordStore == null) {
            return false;
        } else {
            // Eleven zero bytes give record 1 an empty account and password, since both length
            // shorts read as 0.
            buffer[0] = 0;
            buffer[1] = 0;
            buffer[2] = 0;
            buffer[3] = 0;
            buffer[4] = 0;
            buffer[5] = 0;
            buffer[6] = 0;
            buffer[7] = 0;
            buffer[8] = 0;
            buffer[9] = 0;
            buffer[10] = 0;
            // A fresh store numbers its records from 1, so these three adds become records 1, 2
            // and 3 that the other methods address directly.
            recordStore.addRecord(buffer, 0, 11);
            // Two zero bytes make record 2 an index with no users.
            recordStore.addRecord(buffer, 0, 2);
            // Record 3 gets alert and sound on, and its blocked count of 0 comes from bytes 2 and
            // 3, which were zeroed above.
            buffer[0] = 1;
            buffer[1] = 1;
            recordStore.addRecord(buffer, 0, 4);
            alertOn = true;
            soundOn = true;
            return true;
        }
    }

    /**
     * Close errors are ignored, and recordStore keeps its reference afterwards.
     */
    public final void closeStore() throws Exception {
        if(recordStore != null) {
            try {
                recordStore.closeRecordStore();
                return;
            } catch (Exception e) {
            }
        }

    }

    /**
     * Ids are compared with the stored shorts, so an id outside the short range matches only its
     * truncated value.
     */
    public final int findBlocked(int userId) {
        for(int i = 0; i < blockedCount; ++i) {
            if(blockedUsers[i] == userId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Changes only memory; the list reaches record 3 on the next saveSettings. Adding is ignored
     * once 100 ids are held, and removing shifts the later ids down one slot.
     */
    public final void setBlocked(int userId, boolean blocked) {
        int index = findBlocked(userId);
        if(blocked) {
            if(index == -1 && blockedCount < 100) {
                blockedUsers[blockedCount] = (short)userId;
                ++blockedCount;
            }
        } else if(index >= 0) {
            for(int i = index; i < blockedCount - 1; ++i) {
                blockedUsers[i] = blockedUsers[i + 1];
            }

            --blockedCount;
        }

    }

    /**
     * Writes alert and sound bytes, the count at offset 2 and then each id, so two blocked ids
     * make an 8-byte record 3.
     */
    public final void saveSettings(boolean alertOn, boolean soundOn) {
        int pos = 0;
        this.alertOn = alertOn;
        this.soundOn = soundOn;

        try {
            openStore();
            if(this.alertOn) {
                buffer[pos++] = 1;
            } else {
                buffer[pos++] = 0;
            }

            if(this.soundOn) {
                buffer[pos++] = 1;
            } else {
                buffer[pos++] = 0;
            }

            GameUtil.writeShortLittle(buffer, 2, blockedCount);
            pos += 2;

            for(int i = 0; i < blockedCount; ++i) {
                GameUtil.writeShortLittle(buffer, pos, blockedUsers[i]);
                pos += 2;
            }

            recordStore.setRecord(3, buffer, 0, pos);
            closeStore();
        } catch (Exception e) {
        }
    }

    /**
     * Writes record 1 as byte lengths followed by UTF-16 chars; a null string is stored with
     * length 0. Account "ab" and password "c" give 2 + 4 + 2 + 2 = 10 bytes.
     */
    private synchronized void saveAccount() {
        int pos = 0;

        try {
            openStore();
            int length;
            if(account != null) {
                length = account.length() * 2;
            } else {
                length = 0;
            }

            GameUtil.writeShortLittle(buffer, 0, length);
            if(account != null) {
                GameUtil.writeChars(buffer, 2, account);
            }

            pos = 2 + length;
            length = 0;
            if(password != null) {
                length = password.length() * 2;
            }

            GameUtil.writeShortLittle(buffer, pos, length);
            pos += 2;
            if(password != null) {
                GameUtil.writeChars(buffer, pos, password);
            }

            recordStore.setRecord(1, buffer, 0, pos + length);
            closeStore();
        } catch (Exception e) {
        }
    }

    /**
     * The new values become the fields and are written to record 1 at once.
     */
    public final void setAccount(String account, String password) {
        this.account = null;
        this.password = null;
        this.account = account;
        this.password = password;
        this.saveAccount();
    }

    /**
     * Maps a user id to the record id holding that user's mails, as listed in record 2.
     */
    private final class MailIndexEntry {
        public int userId;
        public int recordId;

        MailIndexEntry() {
        }
    }
}
