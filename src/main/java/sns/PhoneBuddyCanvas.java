package sns;

import net.HttpRequest;
import json.JsonArray;
import json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * 手机小伙伴社区画面：登录、成绩评分、游戏留言、好友、通讯录导入与新游戏推荐。
 */
public final class PhoneBuddyCanvas extends Canvas implements Runnable, CommandListener {

    public static PhoneBuddyCanvas instance = null;
    private MIDlet midlet;
    public static int statusMode = 1;
    private static String cpid = "";
    private static boolean running2 = false;
    private static boolean fullScreen = true;
    private String localeCode = "cn";
    private static boolean spareFlag = false;
    private static boolean spareOption = false;
    private static boolean keepRunning = true;
    private static boolean firstRun = true;
    private int keyLeft;
    private int keyRight;
    private int screenWidth;
    private int screenHeight;
    private Image topImage;
    private int lineHeight = 0;
    private Object[] screenPages = new Object[9];
    private Object[] tabStates = new Object[9];
    private String userName = "";
    private String password = "";
    private String pollKey;
    private String userId;
    private static String netAddr = "http://203.0.113.4:8081/portal/sns";
    static String passportAddr = "http://203.0.113.3:8081/passport/phonebuddy.do";
    private boolean isHttps = false;
    private boolean connected = false;
    private String gameCode;
    private String gameName;
    private String rop = "10";
    private static boolean running = false;
    private int scrollOffset = 0;
    private int selectedTab = 0;
    private Object[] focusItem = null;
    private Object[] prevFocusItem = null;
    private Object[] nextFocusItem = null;
    private Hashtable uploadIntroState = null;
    private int navDirection = -1;
    private int navUp = 1;
    private int navDown = 2;
    private int navFire = 3;
    private int colorWhite = 0xffffff;
    private static int colorDark = 0x333333;
    private int colorBackdrop = 15527148;
    private int colorRow = 13619151;
    private int colorPanel = 12566206;
    private int colorHighlight = 16316832;
    private int colorBorder = 16312377;
    private int colorFocus = 14075140;
    private static int colorAccent = 0xC00000;
    private static int colorBar = 10027008;
    private int colorTitleBar = 0x999999;
    private Font fontPlain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Font fontUnderlined = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
    private Font fontBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private int itemCount = 0;
    private int scrollY = 0;
    private int marqueeX = 0;
    private boolean titleScrollLeft = true;
    private int contentHeight = 0;
    private int scrollStep = 0;
    private int maxContacts = 500;
    private long lastPaintTime = 0L;
    private long arrowBlinkInterval = 800L;
    private int mode = 0;
    private String[] messageLines;
    private static int screenState = 0;
    private int messageWidth = 0;
    private int messageHeight = 0;
    private String pendingUrl = "";
    private TextBox textBox;
    private Object[] userNameItem;
    private Object[] passwordItem;
    private boolean waitingInput = false;
    private int listHeight = 0;
    private String[] strings;
    private String[] tabTitles;
    private long lastTouch = 0L;
    private String spinnerChars = " /";
    private static boolean busy = false;
    private boolean fullMenu = false;
    private static Display display;
    private static Displayable nextDisplayable;
    private Object[] sendPlItem;
    private String replyText = "";
    private Command pressedCommand;
    private static String httpMethod = "POST";
    private int listAreaHeight = 0;
    private int listAreaWidth = 0;
    private int listAreaX = 0;
    private int listAreaY = 0;
    private int rowsOnScreen = 0;
    private String marqueeText = "";
    private static int listOffsetY = 0;
    private static int listOffsetX = 0;
    private int listContentHeight = 0;
    private boolean marqueeDirection = true;
    private int marqueeOffset = 0;
    private boolean imageDirection = true;
    private String introText = "";
    private String promptText = "";
    private String smsText = "";
    private char[] charTable = new char[]{0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x5a, 0x4a, 0x4b, 0x4c, 0x4d, 0x4e, 0x50, 0x51, 0x52, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59};
    private Vector contacts = new Vector();
    private int selectedRow = 0;
    private int rowsPerPage = 20;
    private int pageIndex = 0;
    private int pageCount = 0;
    private String selectAllFlag = "n";
    private static Hashtable dialogSpec;
    private static Vector dialogItems;
    private Command okCommand;
    private Command cancelCommand;
    private String[] newGameInfo;
    private Image newGameImage;
    private String cpName = "";
    private String cpUrl = "";
    private String cpId = "";
    private String userAgent = "";

    private PhoneBuddyCanvas(MIDlet midlet, String gameCode, String gameName, String rop, int screenWidth, int screenHeight, int keyLeft, int keyRight) {
        // 启用全屏模式
        setFullScreenMode(fullScreen);
        this.midlet = midlet;
        this.gameCode = gameCode;
        this.gameName = gameName;
        this.rop = rop;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        if (this.screenWidth == 0) {
            this.screenWidth = this.getWidth();
        }
        if (this.screenHeight == 0) {
            this.screenHeight = this.getHeight();
        }
        this.keyLeft = keyLeft;
        this.keyRight = keyRight;
        this.topImage = PhoneBuddyCanvas.loadImage("/live_top.png");
        this.topImage.getHeight();
        this.loadResources();
        // ========== 初始化标签页状态 ==========
        // 每项：{标题, 查询名, 是否展开, 是否已加载, 是否需要登录}
        String[] tabQueries = new String[]{"", "loadscore", "gc", "gameuser", "willplay", "playedgame", "hotgame", "plog", "cre"};
        for (int i = 0; i < this.tabStates.length; ++i) {
            this.tabStates[i] = new Object[]{this.tabTitles[i], tabQueries[i], new Boolean(false), new Boolean(false), new Boolean(false)};
        }
        // 第一个和最后一个标签页默认展开
        ((Object[]) this.tabStates[0])[2] = new Boolean(true);
        ((Object[]) this.tabStates[this.tabStates.length - 1])[2] = new Boolean(true);
        // 这两个标签页需要登录后才能加载
        ((Object[]) this.tabStates[tabIndexByName("plog")])[4] = new Boolean(true);
        ((Object[]) this.tabStates[tabIndexByName("playedgame")])[4] = new Boolean(true);
        this.tabTitles = null;
        // 根据字体计算行高（字体高度 + 4像素间距）
        this.lineHeight = this.fontPlain.getHeight() + 4;
        // 设置滚动步进值为一行高度
        this.scrollStep = this.lineHeight;
        this.loadStoredCredentials();

        try {
            ProfileLink.init(this.midlet);
            this.cpId = ProfileLink.cpId;
            this.userAgent = ProfileLink.userAgent;
            netAddr = ProfileLink.property(this.midlet, "SNS-URL", netAddr);
            passportAddr = ProfileLink.property(this.midlet, "Passport-URL", passportAddr);
            this.cpName = this.midlet.getAppProperty("cpname");
            this.cpUrl = this.midlet.getAppProperty("cpurl");
            // 获取http method，默认POST
            String methodProperty = this.midlet.getAppProperty("method");
            if (methodProperty != null && methodProperty.length() > 0) {
                if (methodProperty.trim().equals("GET")) {
                    httpMethod = "GET";
                } else {
                    httpMethod = "POST";
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (this.cpName == null || this.cpName.equals("") || this.cpUrl == null || this.cpUrl.equals("")) {
            this.cpName = "gamesite.example";
            this.cpUrl = "http://gamesite.example/";
        }

        RecordStore recordStore = null;
        String recordStoreName = "lakooRms";
        boolean readFailed = false;
        try {
            // 加载RMS中保存的新游戏信息
            ByteArrayInputStream bais = new ByteArrayInputStream(readWriteRecord(1, null, "lakooRms"));
            DataInputStream dis = new DataInputStream(bais);
            this.newGameInfo[0] = dis.readUTF();
            this.newGameInfo[1] = dis.readUTF();  // 游戏名称
            this.newGameInfo[2] = dis.readUTF();  // 游戏链接
            this.newGameInfo[3] = dis.readUTF();  // 游戏介绍
            dis.close();
            bais.close();
        } catch (Exception ex) {
            readFailed = true;
        }

        if (readFailed) {
            try {
                // 读取失败时创建记录
                recordStore = RecordStore.openRecordStore(recordStoreName, true);
                recordStore.addRecord(new byte[]{0}, 0, 1);
                recordStore.addRecord(new byte[]{0}, 0, 1);
                recordStore.addRecord(new byte[]{0}, 0, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            closeStore(recordStore);
        }

        // ===== 登录页 =====
        Vector rowsTop = new Vector();
        Vector rowsGroup = new Vector();
        // 顶部图片行
        rowsGroup.addElement(makeImageRow(0, this.topImage, 23, 1));
        // 版本号文本
        rowsGroup.addElement(makeLabelRow(1, false, "v 1.2.5", this.topImage.getWidth() + 28, 2, null, this.fontPlain, 11447982, ""));
        rowsTop.addElement(makeGroupRow(0, rowsGroup, 30, this.colorWhite));
        // 创建用户名输入行
        rowsGroup = new Vector();
        Object[] userRow = makeInputRow(3, this.strings[0], "userName", 5, this.fontPlain.stringWidth("ABCDEABCDEAB"), this.fontPlain.getHeight() + 2,
                this.colorWhite, "${username}", this.fontPlain, colorDark);
        rowsGroup.addElement(userRow);
        rowsTop.addElement(makeGroupRow(0, rowsGroup, this.fontPlain.getHeight() + 4, -1));
        this.userNameItem = userRow;
        // 创建密码输入行
        rowsGroup = new Vector();
        Object[] passwordRow = makeInputRow(3, this.strings[1], "password", 5 + this.fontPlain.stringWidth(this.strings[0]) - this.fontPlain.stringWidth(this.strings[1]),
                this.fontPlain.stringWidth("ABCDEABCDEAB"), this.fontPlain.getHeight() + 2, this.colorWhite, "${password}", this.fontPlain, colorDark);
        rowsGroup.addElement(passwordRow);
        rowsTop.addElement(makeGroupRow(0, rowsGroup, this.fontPlain.getHeight() + 4, -1));
        this.passwordItem = passwordRow;
        // 没有用户名时显示注册游戏编号按钮
        if (this.userName == null || this.userName.equals("")) {
            rowsGroup = new Vector();
            rowsGroup.addElement(makeLabelRow(1, true, this.strings[2], 5, 1, "REG_ID", this.fontUnderlined, colorAccent, ""));
            rowsTop.addElement(makeGroupRow(0, rowsGroup, this.lineHeight, -1));
        }
        this.screenPages[0] = rowsTop;
        // 标记第一页已加载
        ((Object[]) this.tabStates[0])[3] = new Boolean(true);
        // ===== 中间各标签页：标题行与两条分隔线 =====
        for (int i = 1; i < this.tabStates.length - 1; ++i) {
            rowsTop = new Vector();
            rowsGroup = new Vector();
            rowsTop.addElement(makeLabelRow(1, true, ((Object[]) this.tabStates[i])[0].toString(), 5, 1, "TITLE", this.fontBold, colorDark, ""));
            rowsGroup.addElement(makeGroupRow(i, rowsTop, this.lineHeight, this.colorPanel));
            Vector divider = new Vector();
            divider.addElement(makeDividerRow(2, this.screenWidth, 1, this.colorBackdrop));
            rowsGroup.addElement(makeGroupRow(i, divider, 1, this.colorBackdrop));
            rowsGroup.addElement(makeGroupRow(i, divider, 1, this.colorBackdrop));
            this.screenPages[i] = rowsGroup;
        }
        // ===== 最后一页：新游戏推荐 =====
        rowsTop = new Vector();
        rowsGroup = new Vector();
        rowsTop.addElement(makeLabelRow(1, false, ((Object[]) this.tabStates[this.tabStates.length - 1])[0].toString(), 5, 1, null, this.fontBold, this.colorWhite, ""));
        rowsGroup.addElement(makeGroupRow(this.tabStates.length - 1, rowsTop, this.lineHeight, colorAccent));
        this.screenPages[this.tabStates.length - 1] = rowsGroup;
        // ===== 成绩页：评分显示与评分按钮 =====
        int scoreTab = this.tabIndexByName("loadscore");
        rowsGroup = (Vector) this.screenPages[scoreTab];
        rowsTop = new Vector();
        rowsTop.addElement(makeLabelRow(1, false, this.strings[3], 5, 1, null, this.fontPlain, colorDark, ""));
        rowsGroup.addElement(makeGroupRow(scoreTab, rowsTop, this.lineHeight, this.colorRow));
        rowsTop = new Vector();
        rowsTop.addElement(makeLabelRow(1, false, "", 5, 1, null, this.fontPlain, colorDark, ""));
        rowsGroup.addElement(makeGroupRow(scoreTab, rowsTop, 0, this.colorRow));
        Vector divider = new Vector();
        divider.addElement(makeDividerRow(2, this.screenWidth, 1, this.colorBackdrop));
        rowsGroup.addElement(makeGroupRow(scoreTab, divider, 1, this.colorBackdrop));
        rowsTop = new Vector();
        int pollX = 5;
        for (int stars = 5; stars > 0; --stars) {
            rowsTop.addElement(makeLabelRow(1, true, stars + this.strings[4], pollX, 1, "poll:" + stars, this.fontUnderlined, colorAccent, ""));
            pollX += this.fontUnderlined.stringWidth(stars + this.strings[4]) + 4;
        }
        rowsGroup.addElement(makeGroupRow(scoreTab, rowsTop, this.lineHeight, this.colorRow));
        divider = new Vector();
        divider.addElement(makeDividerRow(2, this.screenWidth, 2, this.colorBackdrop));
        rowsGroup.addElement(makeGroupRow(scoreTab, divider, 2, this.colorBackdrop));
        this.computeLayout();
        this.buildNewGamePage();
    }

    private void computeLayout() {
        listOffsetY = 0;
        listOffsetX = 0;
        if (this.fullMenu) {
            this.listAreaWidth = this.screenWidth - 4;
            this.listAreaHeight = this.screenHeight - (this.lineHeight << 1) - 6;
            this.listAreaY = this.lineHeight + 3;
            this.listAreaX = 2;
            this.rowsPerPage = this.listAreaHeight / this.lineHeight;
            return;
        }
        if (this.screenWidth > 240) {
            this.listAreaWidth = this.screenWidth - 80;
        } else if (this.screenWidth == 240) {
            this.listAreaWidth = this.screenWidth - 60;
        } else {
            this.listAreaWidth = this.screenWidth - 20;
        }
        if (this.screenHeight <= 208) {
            this.listAreaHeight = this.screenHeight - (this.lineHeight << 2);
            this.listAreaY = this.lineHeight << 1;
        } else {
            this.listAreaHeight = this.screenHeight - this.lineHeight * 6;
            this.listAreaY = this.lineHeight * 3;
        }
        this.rowsOnScreen = this.listAreaHeight / this.lineHeight;
        // 列表区域高度取整到整行
        this.listAreaHeight = this.rowsOnScreen * this.lineHeight;
        this.listAreaX = (this.screenWidth - this.listAreaWidth) / 2;
        // 一页可以显示的行数
        this.rowsPerPage = this.rowsOnScreen;
    }

    private void refocusTab(int tabIndex) {
        // 焦点所在标签页与刚加载的标签页相同时，重新选择该标签页
        if (this.focusItem != null && Integer.parseInt(this.focusItem[4].toString()) == tabIndex) {
            this.selectTab(tabIndex);
        }
    }

    // 构建新游戏推荐页
    private void buildNewGamePage() {
        Vector pageRows = (Vector) this.screenPages[this.tabStates.length - 1];
        // 保留标题行，删除其余行
        while (pageRows.size() > 1) {
            pageRows.removeElementAt(1);
        }
        Vector rows = new Vector();
        if (this.newGameImage != null) {
            rows.addElement(makeImageRow(0, this.newGameImage, 5, 2));
            pageRows.addElement(makeGroupRow(this.tabStates.length - 1, rows, this.newGameImage.getHeight() + 2, -1));
        } else {
            rows.addElement(makeLabelRow(1, true, this.strings[46], 5, 1, "REST_CRE", this.fontUnderlined, colorAccent, ""));
            pageRows.addElement(makeGroupRow(this.tabStates.length - 1, rows, this.lineHeight, -1));
        }
        // 游戏名称行
        rows = new Vector();
        rows.addElement(makeLabelRow(1, true, this.newGameInfo[1], 5, 1, this.newGameInfo[2], this.fontUnderlined, colorAccent, ""));
        pageRows.addElement(makeGroupRow(this.tabStates.length - 1, rows, this.lineHeight, -1));
        // 游戏介绍行
        String[] lines = wrapText(this.newGameInfo[3], this.fontPlain, this.screenWidth - 4);
        for (int i = 0; i < lines.length; i++) {
            rows = new Vector();
            rows.addElement(makeLabelRow(1, false, lines[i], 5, 1, null, this.fontPlain, colorDark, ""));
            pageRows.addElement(makeGroupRow(this.tabStates.length - 1, rows, this.lineHeight, -1));
        }
        // 链接行
        rows = new Vector();
        rows.addElement(makeLabelRow(1, true, this.strings[5], 5, 1, this.newGameInfo[2], this.fontUnderlined, colorAccent, ""));
        pageRows.addElement(makeGroupRow(this.tabStates.length - 1, rows, this.lineHeight, -1));
    }

    /**
     * 处理成绩页（loadscore）与评分提交（doscore）的响应
     */
    private void populateScoreTab(int tabIndex, String contentJson, int actionCode, String actionDesc) {
        try {
            Vector pageRows = (Vector) this.screenPages[tabIndexByName("loadscore")];
            // 评分显示行
            Vector rows = (Vector) ((Object[]) pageRows.elementAt(3))[1];
            if (actionCode >= 0) {
                if (!contentJson.equals("null")) {
                    JsonArray jsonArr = new JsonArray(contentJson);
                    String score = "";
                    String count = "";
                    int partialStar = 0;

                    while (rows.size() > 0) {
                        rows.removeElementAt(0);
                    }

                    for (int i = 0; i < jsonArr.length(); ++i) {
                        JsonObject entry = (JsonObject) jsonArr.get(i);
                        score = entry.getString("score");
                        count = entry.getString("count");
                    }
                    String rankText = "（" + count + this.strings[7] + "）";

                    int fullStars;
                    if (score.indexOf(".") > 0) {
                        fullStars = Integer.parseInt(score.substring(0, score.indexOf(".")));
                        String fraction = score.substring(score.indexOf(".") + 1, score.length()) + "0";
                        if (fraction.length() > 2) {
                            fraction = fraction.substring(0, 2);
                        }
                        // 小数部分折算为最后一颗星的宽度
                        partialStar = Integer.parseInt(fraction) * 15 / 100;
                    } else {
                        fullStars = Integer.parseInt(score);
                    }
                    // 创建星星图片
                    Image starImage = Image.createImage(fullStars * 13 + partialStar + (fullStars << 1), 14);
                    Graphics starGraphics = starImage.getGraphics();
                    starGraphics.setColor(this.colorRow);
                    starGraphics.fillRect(0, 0, starImage.getWidth(), starImage.getHeight());

                    for (int j = 0; j < fullStars + 1; ++j) {
                        starGraphics.setColor(16777062);
                        starGraphics.fillTriangle(7 + j * 13 + (j << 1), 0, 0 + j * 13 + (j << 1), 13, 13 + j * 13 + (j << 1), 13);
                        starGraphics.setColor(10066176);
                        starGraphics.drawLine(7 + j * 13 + (j << 1), 0, 0 + j * 13 + (j << 1), 13);
                        starGraphics.drawLine(7 + j * 13 + (j << 1), 0, 13 + j * 13 + (j << 1), 13);
                        starGraphics.drawLine(0 + j * 13 + (j << 1), 13, 13 + j * 13 + (j << 1), 13);
                    }

                    rows.addElement(makeLabelRow(1, false, this.strings[6], 5, 1, "", this.fontPlain, colorDark, ""));
                    int imageX = 5 + this.fontPlain.stringWidth(this.strings[6]);
                    rows.addElement(makeImageRow(0, starImage, imageX, 1));
                    int rankX = imageX + (starImage.getWidth() + 3);
                    if (this.screenWidth - 8 - rankX >= this.fontPlain.stringWidth(rankText)) {
                        rows.addElement(makeLabelRow(1, false, rankText, rankX, 1, "", this.fontPlain, colorDark, ""));
                    } else {
                        // 放不下时显示在下一行
                        ((Object[]) ((Vector) ((Object[]) pageRows.elementAt(4))[1]).elementAt(0))[2] = rankText;
                        ((Object[]) pageRows.elementAt(4))[2] = this.lineHeight + "";
                    }
                }
                if (tabIndex == 998) {
                    this.showMessage(this.strings[8], 1);
                }
                this.refocusTab(tabIndex);
            } else {
                this.showMessage(actionDesc, 1);
            }

            if (tabIndex == 998) {
                this.refocusTab(tabIndex);
            }

            // 设置此页已加载
            ((Object[]) this.tabStates[tabIndexByName("loadscore")])[3] = new Boolean(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 处理游戏列表类标签页（willplay, playedgame, hotgame）
     */
    private void populateGameListTab(int tabIndex, String contentJson, int actionCode, String actionDesc) {
        try {
            Vector rowItems;
            Vector pageRows = (Vector) this.screenPages[tabIndex];

            // 保留标题与分隔线，删除其余行
            while (pageRows.size() > 3) {
                pageRows.removeElementAt(3);
            }

            if (actionCode >= 0) {
                if (!contentJson.equals("null")) {
                    JsonArray jsonArr = new JsonArray(contentJson);
                    for (int i = 0; i < jsonArr.length(); ++i) {
                        JsonObject game = (JsonObject) jsonArr.get(i);
                        rowItems = new Vector();
                        rowItems.addElement(makeLabelRow(1, true, game.getString("title"), this.fontUnderlined.stringWidth("火") + 5,
                                1, "MSGBOX=" + game.getString("code"), this.fontUnderlined, colorAccent, ""));
                        pageRows.addElement(makeGroupRow(tabIndex, rowItems, this.lineHeight, this.colorRow));

                        Vector divider = new Vector();
                        divider.addElement(makeDividerRow(2, this.screenWidth, 1, this.colorBackdrop));
                        pageRows.addElement(makeGroupRow(tabIndex, divider, 1, this.colorBackdrop));
                    }
                } else {
                    rowItems = new Vector();
                    rowItems.addElement(makeLabelRow(1, false, this.strings[3], this.fontPlain.stringWidth("火") + 5, 1, "", this.fontPlain, colorDark, ""));
                    pageRows.addElement(makeGroupRow(tabIndex, rowItems, this.lineHeight, this.colorRow));
                }
            } else {
                rowItems = new Vector();
                rowItems.addElement(makeLabelRow(1, false, actionDesc, this.fontPlain.stringWidth("火") + 5, 1, "", this.fontPlain, colorDark, ""));
                pageRows.addElement(makeGroupRow(tabIndex, rowItems, this.lineHeight, this.colorRow));
            }

            if (actionCode != -777) {
                this.refocusTab(tabIndex);
                // 标记页面已加载
                ((Object[]) this.tabStates[tabIndex])[3] = new Boolean(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 处理游戏留言页（gc）：模式12时以对话框显示跟帖，否则刷新留言列表
     */
    private void populateCommentTab(int tabIndex, String contentJson, int actionCode, String actionDesc) {
        if (this.mode == 12) {
            if (actionCode >= 0) {
                if (!contentJson.equals("null")) {
                    try {
                        JsonArray jsonArr = new JsonArray(contentJson);
                        dialogItems = new Vector();

                        for (int i = 0; i < jsonArr.length(); ++i) {
                            StringBuffer replyBuffer = new StringBuffer();
                            JsonObject reply = (JsonObject) jsonArr.get(i);

                            String replyAuthor = reply.getString("uname");
                            if (replyAuthor == null || replyAuthor.equals("")) {
                                replyAuthor = this.strings[55];
                            }
                            if (!reply.getString("floorNum").equals("")) {
                                replyBuffer.append("[#" + reply.getString("floorNum") + "]");
                            }
                            replyBuffer.append(replyAuthor + "：" + reply.getString("content"));
                            dialogItems.addElement(makeDialogEntry(1, replyBuffer.toString(), colorDark));
                            dialogItems.addElement(makeDialogEntry(2, "2", this.colorRow));
                        }
                        // 左键进入跟帖（模式13）
                        dialogSpec = buildDialogSpec(this.strings[51], this.strings[32], "doing", "cancel", "13", "", this.strings[52]);
                        return;
                    } catch (Exception ex) {
                        this.showMessage(this.strings[26], 1);
                        return;
                    }
                }
                this.showMessage(this.strings[50], 1);
                return;
            }
            this.showMessage(actionDesc, 1);
            return;
        }

        try {
            Vector rowItems;
            Vector pageRows = (Vector) this.screenPages[tabIndex];

            while (pageRows.size() > 3) {
                pageRows.removeElementAt(3);
            }

            int total = 0;
            if (actionCode >= 0 && !contentJson.equals("null")) {
                JsonArray jsonArr = new JsonArray(contentJson);
                for (int i = 0; i < jsonArr.length(); ++i) {
                    JsonObject reply = (JsonObject) jsonArr.get(i);
                    total = Integer.parseInt(reply.getString("total"));
                    rowItems = new Vector();

                    String content = reply.getString("content");
                    if (this.fontUnderlined.stringWidth(content) + this.fontUnderlined.stringWidth("火") + 5 > this.screenWidth) {
                        // 过长的内容截断并加省略号
                        int prefixWidth = this.fontUnderlined.stringWidth("火……") + 5;
                        StringBuffer truncated = new StringBuffer();
                        int k = 0;
                        while (i <= content.length() && prefixWidth + this.fontUnderlined.stringWidth(truncated.toString()) < this.screenWidth) {
                            truncated.append(content.substring(k, k + 1));
                            ++k;
                        }
                        truncated.append("…");
                        content = truncated.toString();
                    }
                    rowItems.addElement(makeLabelRow(1, true, content, this.fontUnderlined.stringWidth("火") + 5,
                            1, "GETPL=" + reply.getString("id"), this.fontUnderlined, colorAccent, ""));
                    pageRows.addElement(makeGroupRow(tabIndex, rowItems, this.lineHeight, this.colorRow));

                    Vector divider = new Vector();
                    divider.addElement(makeDividerRow(2, this.screenWidth, 1, this.colorBackdrop));
                    pageRows.addElement(makeGroupRow(tabIndex, divider, 1, this.colorBackdrop));
                }
            }

            if (this.sendPlItem == null) {
                // 发布游戏留言按钮
                this.sendPlItem = makeLabelRow(1, true, this.strings[49], this.fontUnderlined.stringWidth("火") + 5,
                        1, "sendPL", this.fontUnderlined, colorDark, "");
            }
            rowItems = new Vector();
            rowItems.addElement(this.sendPlItem);

            // 分页链接，每页5条
            int pageX = this.fontUnderlined.stringWidth("火" + this.strings[49]) + 5 + 3;
            int pageTotal = total / 5;
            if (total % 5 > 0) {
                ++pageTotal;
            }

            if (pageTotal > 0) {
                for (int k = 0; k < pageTotal; ++k) {
                    String pageLabel = "[" + (k + 1) + "]";
                    if (pageX + this.fontUnderlined.stringWidth(pageLabel) + 3 >= this.screenWidth) {
                        break;
                    }
                    rowItems.addElement(makeLabelRow(1, true, pageLabel, pageX, 1, "plPage=" + k * 5, this.fontUnderlined, colorDark, ""));
                    pageX += this.fontUnderlined.stringWidth(pageLabel) + 5;
                }
            }

            pageRows.addElement(makeGroupRow(tabIndex, rowItems, this.lineHeight, this.colorBackdrop));

            if (this.mode == 13 || this.mode == 14 || this.mode == 15) {
                // 发表或翻页后焦点回到发布留言按钮
                this.focusItem = makeFocusEntry(9999, this.sendPlItem, 0, 0, tabIndex);
                return;
            }
            this.refocusTab(tabIndex);
            ((Object[]) this.tabStates[tabIndex])[3] = new Boolean(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 解析新游戏信息
     */
    private static Hashtable parseNewGameInfo(String content) {
        Hashtable gameInfo = null;
        try {
            if (!content.equals("null")) {
                JsonArray jsonArr = new JsonArray(content);
                for (int i = 0; i < jsonArr.length(); ++i) {
                    gameInfo = new Hashtable();
                    JsonObject entry = (JsonObject) jsonArr.get(i);
                    gameInfo.put("newGameName", entry.getString("title"));
                    gameInfo.put("newGameInfo", entry.getString("context"));
                    gameInfo.put("newGameLink", entry.getString("url"));
                    gameInfo.put("imgSize", entry.getString("size"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return gameInfo;
    }

    /**
     * 处理好友页面（gameuser）
     */
    private void populateFriendTab(int tabIndex, String contentJson, int actionCode, String actionDesc) {
        Vector rowItems;
        try {
            Vector pageRows = (Vector) this.screenPages[tabIndex];
            while (pageRows.size() > 3) {
                pageRows.removeElementAt(3);
            }

            if (actionCode >= 0) {
                if (!contentJson.equals("null")) {
                    JsonArray jsonArr = new JsonArray(contentJson);
                    for (int i = 0; i < jsonArr.length(); ++i) {
                        JsonObject friend = (JsonObject) jsonArr.get(i);
                        rowItems = new Vector();
                        rowItems.addElement(makeLabelRow(1, false, friend.getString("name"), this.fontUnderlined.stringWidth("火") + 5, 1, null, this.fontPlain, colorDark, ""));
                        pageRows.addElement(makeGroupRow(4, rowItems, this.lineHeight, this.colorRow));
                        Vector divider = new Vector();
                        divider.addElement(makeDividerRow(2, this.screenWidth, 1, this.colorBackdrop));
                        pageRows.addElement(makeGroupRow(4, divider, 1, this.colorBackdrop));
                    }
                } else {
                    rowItems = new Vector();
                    rowItems.addElement(makeLabelRow(1, false, this.strings[3], this.fontPlain.stringWidth("火") + 5, 1, "", this.fontPlain, colorDark, ""));
                    pageRows.addElement(makeGroupRow(tabIndex, rowItems, this.lineHeight, this.colorRow));
                }
            } else {
                rowItems = new Vector();
                rowItems.addElement(makeLabelRow(1, false, actionDesc, 5, 1, "", this.fontPlain, colorDark, ""));
                pageRows.addElement(makeGroupRow(tabIndex, rowItems, this.lineHeight, this.colorRow));
            }
            // 已登录时添加电话簿上传按钮
            if (this.userId != null && !this.userId.equals("")) {
                rowItems = new Vector();
                Object[] item = makeLabelRow(1, true, this.strings[9], this.fontUnderlined.stringWidth("火") + 5, 1,
                        "upPhoneMumber", this.fontUnderlined, colorAccent, this.introText);
                rowItems.addElement(item);
                // 首次聚焦上传按钮时显示一次介绍
                this.uploadIntroState = new Hashtable();
                this.uploadIntroState.put("count", "0");
                this.uploadIntroState.put("cont", item);

                rowItems.addElement(makeLabelRow(1, true, "[?]", 10 + this.fontUnderlined.stringWidth(this.strings[9]), 1,
                        "OST", this.fontUnderlined, colorAccent, this.introText));
                pageRows.addElement(makeGroupRow(1, rowItems, this.lineHeight, this.colorRow));
            }

            if (actionCode != -777) {
                this.refocusTab(tabIndex);
                ((Object[]) this.tabStates[tabIndex])[3] = new Boolean(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 处理留言/链接页（plog）
     */
    private void populateLinkTab(int tabIndex, String contentJson, int actionCode, String actionDesc) {
        Vector rowItems;
        try {
            Vector pageRows = (Vector) this.screenPages[tabIndex];

            while (pageRows.size() > 3) {
                pageRows.removeElementAt(3);
            }

            if (actionCode >= 0) {
                if (!contentJson.equals("null")) {
                    JsonArray jsonArr = new JsonArray(contentJson);
                    for (int i = 0; i < jsonArr.length(); ++i) {
                        JsonObject entry = (JsonObject) jsonArr.get(i);

                        String urlname = entry.getString("title");
                        String url = entry.getString("desc");

                        rowItems = new Vector();

                        if (url != null && !url.equals("")) {
                            if (url.indexOf("http://") == 0) {
                                rowItems.addElement(makeLabelRow(1, true, urlname, 5, 1, url, this.fontUnderlined, colorAccent, url));
                            } else {
                                rowItems.addElement(makeLabelRow(1, true, urlname, 5, 1, "OST", this.fontUnderlined, colorAccent, url));
                            }
                        } else {
                            rowItems.addElement(makeLabelRow(1, false, urlname, 5, 1, null, this.fontPlain, colorDark, ""));
                            rowItems.addElement(makeLabelRow(1, true, this.strings[45], this.fontPlain.stringWidth(urlname) + 8, 1,
                                    "REST", this.fontUnderlined, colorAccent, ""));
                        }
                        pageRows.addElement(makeGroupRow(tabIndex, rowItems, this.lineHeight, this.colorRow));
                        Vector divider = new Vector();
                        divider.addElement(makeDividerRow(2, this.screenWidth, 1, this.colorBackdrop));
                        pageRows.addElement(makeGroupRow(tabIndex, divider, 1, this.colorBackdrop));
                    }
                } else {
                    rowItems = new Vector();
                    rowItems.addElement(makeLabelRow(1, false, this.strings[3], this.fontPlain.stringWidth("火") + 5, 1, "", this.fontPlain, colorDark, ""));
                    pageRows.addElement(makeGroupRow(tabIndex, rowItems, this.lineHeight, this.colorRow));
                }
            } else {
                rowItems = new Vector();
                rowItems.addElement(makeLabelRow(1, false, actionDesc, this.fontPlain.stringWidth("火") + 5, 1, "", this.fontPlain, colorDark, ""));
                pageRows.addElement(makeGroupRow(tabIndex, rowItems, this.lineHeight, this.colorRow));
            }

            if (actionCode != -777) {
                if (this.mode != 9) {
                    this.refocusTab(tabIndex);
                } else {
                    this.nextFocusItem = null;
                }
                ((Object[]) this.tabStates[tabIndex])[3] = new Boolean(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 解析登录响应，保存会话密钥与用户ID，并把登录页改为显示用户信息
     */
    private void loadUserSession(String content, int actionCode, String actionDesc) {
        try {
            if (actionCode >= 0) {
                JsonArray jsonArr = new JsonArray(content);
                for (int i = 0; i < jsonArr.length(); ++i) {
                    JsonObject entry = (JsonObject) jsonArr.get(i);
                    this.pollKey = entry.getString("key");
                    this.userId = entry.getString("uid");
                }
                if (this.pollKey != null && !this.pollKey.equals("")) {
                    Vector rowList = (Vector) this.screenPages[0];
                    while (rowList.size() > 1) {
                        rowList.removeElementAt(1);
                    }
                    // 用户名文本行
                    Vector rowItems = new Vector();
                    rowItems.addElement(makeLabelRow(1, false, this.strings[0] + this.userName, 5, 1, null, this.fontPlain, colorDark, ""));
                    rowList.addElement(makeGroupRow(0, rowItems, this.lineHeight, -1));
                    // 隐藏的密码与显示密码按钮
                    rowItems = new Vector();
                    rowItems.addElement(makeLabelRow(1, false, this.strings[1] + "******", 5, 1, null, this.fontPlain, colorDark, ""));
                    rowItems.addElement(makeLabelRow(1, true, this.strings[11], 8 + this.fontPlain.stringWidth(this.strings[1] + this.password), 1, "SHOW_PSW", this.fontUnderlined, colorAccent, ""));
                    rowList.addElement(makeGroupRow(0, rowItems, this.lineHeight, -1));
                    ProfileLink.saveCredentials(this.userName, this.password, this.isHttps);
                    return;
                }
                this.showMessage(this.strings[13], 1);
                return;
            }
            this.showMessage(actionDesc, 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 选择标签页：收起之前展开的标签页，切换新标签页的展开状态
     */
    private void selectTab(int tabIndex) {
        if (((Boolean) ((Object[]) this.tabStates[this.selectedTab])[2]).booleanValue() &&
                tabIndex != this.selectedTab && this.selectedTab != 0 && this.selectedTab != this.tabStates.length - 1) {
            Vector rows = (Vector) this.screenPages[this.selectedTab];
            Vector header = (Vector) ((Object[]) rows.elementAt(0))[1];
            ((Object[]) header.elementAt(0))[7] = colorDark + "";
            ((Object[]) rows.elementAt(0))[3] = this.colorPanel + "";
            boolean expanded = ((Boolean) ((Object[]) this.tabStates[this.selectedTab])[2]).booleanValue();
            ((Object[]) this.tabStates[this.selectedTab])[2] = new Boolean(!expanded);
        }

        this.selectedTab = tabIndex;
        if (this.selectedTab != 0 && this.selectedTab != this.tabStates.length - 1) {
            boolean expanded = ((Boolean) ((Object[]) this.tabStates[this.selectedTab])[2]).booleanValue();
            ((Object[]) this.tabStates[this.selectedTab])[2] = new Boolean(!expanded);

            Vector rows = (Vector) this.screenPages[this.selectedTab];
            Vector header = (Vector) ((Object[]) rows.elementAt(0))[1];
            if (((Boolean) ((Object[]) this.tabStates[this.selectedTab])[2]).booleanValue()) {
                ((Object[]) header.elementAt(0))[7] = this.colorWhite + "";
                ((Object[]) rows.elementAt(0))[3] = colorAccent + "";
            } else {
                ((Object[]) header.elementAt(0))[7] = colorDark + "";
                ((Object[]) rows.elementAt(0))[3] = this.colorPanel + "";
            }
        }

        this.scrollY = 0;
        // 标签页位置过低时向上滚动
        if ((this.selectedTab - 1) * this.lineHeight + this.topImage.getHeight() + (this.lineHeight << 1) > this.screenHeight - (this.lineHeight << 2)) {
            int scrollRows = this.screenHeight / this.lineHeight / 2;
            if (scrollRows % 2 > 0) {
                ++scrollRows;
            }
            this.scrollY = -this.lineHeight * scrollRows;
        }

        if (this.focusItem != null) {
            this.focusItem[0] = "9999";
        }
    }

    /**
     * 焦点记录 {序号, 条目, Y坐标, 高度, 标签页}
     */
    private static Object[] makeFocusEntry(int itemId, Object[] data, int yPos, int height, int tabIndex) {
        Object[] entry = new Object[5];
        entry[0] = itemId + "";
        entry[1] = data;
        entry[2] = yPos + "";
        entry[3] = height + "";
        entry[4] = tabIndex + "";
        return entry;
    }

    /**
     * 行组 {标签页, 条目列表, 高度, 背景颜色}
     */
    private static Object[] makeGroupRow(int tabIndex, Vector items, int height, int color) {
        Object[] group = new Object[4];
        group[0] = "" + tabIndex;
        group[1] = items;
        group[2] = "" + height;
        group[3] = "" + color;
        return group;
    }

    /**
     * 图片条目 {类型0, 可聚焦, 图片, X坐标, 垂直对齐, 动作}
     */
    private static Object[] makeImageRow(int type, Image image, int x, int align) {
        Object[] imageRow = new Object[6];
        imageRow[0] = 0 + "";
        imageRow[1] = new Boolean(false);
        imageRow[2] = image;
        imageRow[3] = x + "";
        imageRow[4] = align + "";
        imageRow[5] = null;
        return imageRow;
    }

    /**
     * 输入框条目 {类型3, 可聚焦, 标签, 标题, X坐标, 宽, 高, 框颜色, 垂直对齐, 值模板, 字体, 文字颜色}
     */
    private static Object[] makeInputRow(int type, String label, String title, int x, int width, int height,
                                         int boxColor, String valueTemplate, Font font, int textColor) {
        Object[] inputRow = new Object[12];
        inputRow[0] = 3 + "";
        inputRow[1] = new Boolean(true);
        inputRow[2] = label;
        inputRow[3] = title;
        inputRow[4] = x + "";
        inputRow[5] = width + "";
        inputRow[6] = height + "";
        inputRow[7] = boxColor + "";
        inputRow[8] = 1 + "";
        inputRow[9] = valueTemplate;
        inputRow[10] = font;
        inputRow[11] = textColor + "";
        return inputRow;
    }

    /**
     * 文字条目 {类型1, 可聚焦, 文字, X坐标, 垂直对齐, 动作, 字体, 文字颜色, 附加文字}
     */
    private static Object[] makeLabelRow(int type, boolean focusable, String text, int x, int align, String action,
                                         Font font, int color, String extra) {
        Object[] labelRow = new Object[9];
        labelRow[0] = 1 + "";
        labelRow[1] = new Boolean(focusable);
        labelRow[2] = text;
        labelRow[3] = x + "";
        labelRow[4] = align + "";
        labelRow[5] = action;
        labelRow[6] = font;
        labelRow[7] = color + "";
        labelRow[8] = extra;
        return labelRow;
    }

    /**
     * 分隔线条目 {类型2, X坐标, 宽, 高, 颜色}
     */
    private static Object makeDividerRow(int type, int width, int height, int color) {
        Object[] dividerRow = new Object[5];
        dividerRow[0] = 2 + "";
        dividerRow[1] = 0 + "";
        dividerRow[2] = width + "";
        dividerRow[3] = height + "";
        dividerRow[4] = color + "";
        return dividerRow;
    }

    public final void run() {
        while (running) {
            this.repaint();
            this.serviceRepaints();
            this.dispatchState();
            sleepMillis(33L);
        }
        display.setCurrent(nextDisplayable);
    }

    /**
     * 根据当前模式执行待处理的操作
     */
    private void dispatchState() {
        switch (this.mode) {
            case 1: {
                // 加载所选标签页
                String title = ((Object[]) this.focusItem[1])[2].toString();
                int tab = 0;
                for (int i = 0; i < this.tabStates.length; ++i) {
                    if (title.equals(((Object[]) this.tabStates[i])[0].toString())) {
                        tab = i;
                        break;
                    }
                }
                boolean needLogin = ((Boolean) ((Object[]) this.tabStates[tab])[4]).booleanValue();
                Vector requestTabs = new Vector();
                if (needLogin) {
                    if (this.userName != null && !this.userName.equals("")) {
                        if (this.password != null && !this.password.equals("")) {
                            requestTabs = this.buildRequestList(true);
                        } else {
                            this.showMessage(this.strings[15], 1);
                            this.focusItem = makeFocusEntry(9999, this.passwordItem, 0, 0, 0);
                            this.scrollY = 0;
                        }
                    } else {
                        this.showMessage(this.strings[14], 1);
                        this.focusItem = makeFocusEntry(9999, this.userNameItem, 0, 0, 0);
                        this.scrollY = 0;
                    }
                } else if (this.userName != null && !this.userName.equals("") && this.password != null && !this.password.equals("")) {
                    requestTabs = this.buildRequestList(true);
                } else {
                    requestTabs = this.buildRequestList(false);
                }
                if (requestTabs.size() > 0) {
                    this.submitRequest(requestTabs);
                }
                break;
            }
            case 2:
                // 提交评分
                if (this.userName != null && !this.userName.equals("")) {
                    if (this.password != null && !this.password.equals("")) {
                        StringBuffer params = new StringBuffer();
                        String extraQueries = "";
                        if (this.userName != null && !this.userName.equals("")) {
                            if (this.pollKey != null && !this.pollKey.equals("")) {
                                params.append("key=" + this.pollKey);
                            } else {
                                params.append("u=" + this.userName);
                                params.append("&p=" + this.password);
                                extraQueries = "userinfo:gameuser:playedgame:plog:";
                            }
                        }
                        params.append("&gameCode=" + this.gameCode);
                        params.append("&keytext=" + extraQueries + "doscore");
                        String score = ((Object[]) this.focusItem[1])[5].toString();
                        if (score.indexOf("poll:") != -1) {
                            score = score.substring("poll:".length(), score.length());
                        }
                        params.append("&score=" + score);
                        params.append("&locale=" + this.localeCode);
                        Hashtable response = this.requestWithRetry(netAddr, params.toString());
                        int responseCode = Integer.parseInt(response.get("code").toString());
                        if (responseCode == 0) {
                            this.handleResponse((byte[]) response.get("data"));
                        } else {
                            this.showMessage(this.strings[25] + "(" + responseCode + ")", 1);
                        }
                        this.mode = 0;
                        break;
                    }
                    this.showMessage(this.strings[15], 1);
                    this.focusItem = makeFocusEntry(9999, this.passwordItem, 0, 0, 0);
                    this.scrollY = 0;
                    break;
                }
                this.showMessage(this.strings[14], 1);
                this.focusItem = makeFocusEntry(9999, this.userNameItem, 0, 0, 0);
                this.scrollY = 0;
                break;
            case 3:
                // 上传电话簿
                if (this.userId != null && !this.userId.equals("")) {
                    this.importContacts();
                    break;
                }
                this.showMessage(this.strings[16], 1);
                break;
            case 4:
                // 显示输入框
                if (this.textBox != null) {
                    this.showFormAndWait(this.textBox);
                }
                break;
            case 5:
                // 打开链接
                try {
                    boolean mustExit = this.midlet.platformRequest(this.pendingUrl);
                    if (mustExit) {
                        this.midlet.notifyDestroyed();
                        running = false;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 6: {
                // 给选中的联系人发送邀请短信
                Vector sendCodes = new Vector();
                for (int i = 0; i < this.contacts.size(); ++i) {
                    if (((Hashtable) this.contacts.elementAt(i)).get("select").toString().equals("y")) {
                        String contTel = ((Hashtable) this.contacts.elementAt(i)).get("tel").toString();
                        String code = this.encodeCode(Long.parseLong(ProfileLink.replace(ProfileLink.replace(ProfileLink.replace(contTel, "+", ""), " ", ""), "-", "")), 5);
                        if (ProfileLink.sendSms(contTel, ProfileLink.replace(ProfileLink.replace(this.smsText, "$(gamename)", this.gameName), "$(code)", code))) {
                            Hashtable parameters = new Hashtable();
                            parameters.put("tel", contTel);
                            parameters.put("code", code);
                            sendCodes.addElement(parameters);
                        }
                    }
                }
                this.contacts = null;
                if (sendCodes.size() > 0) {
                    this.submitCodes(sendCodes);
                    break;
                }
                this.showMessage(this.strings[42], 1);
                break;
            }
            case 7: {
                // 查询游戏信息
                String action = ((Object[]) this.focusItem[1])[5].toString();
                StringBuffer postBody = new StringBuffer();
                postBody.append("gameCode=" + action.substring("MSGBOX=".length(), action.length()));
                postBody.append("&ua=" + this.userAgent);
                postBody.append("&cp=" + this.cpId);
                postBody.append("&keytext=qgi");
                if (this.userId != null && !this.userId.equals("")) {
                    postBody.append("&uid=" + this.userId);
                }
                postBody.append("&locale=" + this.localeCode);
                Hashtable response = this.requestWithRetry(netAddr, postBody.toString());
                int responseCode = Integer.parseInt(response.get("code").toString());
                if (responseCode == 0) {
                    this.handleResponse((byte[]) response.get("data"));
                } else {
                    this.showMessage(this.strings[25] + "(" + responseCode + ")", 1);
                }
                this.mode = 0;
                break;
            }
            case 8: {
                // 注册游戏编号
                if (this.showFirstRunDialog()) {
                    this.mode = 0;
                    return;
                }
                ProfileLink.register(this.midlet, this, this.gameCode);
                String registeredId = ProfileLink.loadProfile(this.midlet, this.gameCode)[2];
                if (registeredId != null && !registeredId.equals("")) {
                    this.loadStoredCredentials();
                    this.showMessage(this.strings[18] + this.spinnerChars, 0);
                    this.mode = 1;
                    this.dispatchState();
                }
                this.focusItem = null;
                break;
            }
            case 9: {
                Vector requestTabs = new Vector();
                requestTabs.addElement("plog");
                this.submitRequest(requestTabs);
                break;
            }
            case 10: {
                Vector requestTabs = new Vector();
                requestTabs.addElement("cre");
                this.submitRequest(requestTabs);
                break;
            }
            case 11:
                this.enterContactPicker();
                break;
            case 12: {
                // 查看留言详情
                Vector requestTabs = new Vector();
                requestTabs.addElement("gc");
                if (this.needsLogin()) {
                    requestTabs.addElement("userinfo");
                }
                this.showMessage(this.strings[18] + this.spinnerChars, 0);
                this.submitRequest(requestTabs);
                break;
            }
            case 13:
                // 跟帖
                this.textBox = null;
                this.textBox = this.createTextBox("", this.strings[54], 100);
                if (this.textBox != null) {
                    this.showFormAndWait(this.textBox);
                }
                if (this.pressedCommand != null && this.pressedCommand.equals(this.okCommand)) {
                    this.replyText = this.textBox.getString();
                    if (this.replyText != null && !this.replyText.equals("")) {
                        Vector requestTabs = new Vector();
                        requestTabs.addElement("gc");
                        if (this.needsLogin()) {
                            requestTabs.addElement("userinfo");
                        }
                        this.showMessage(this.strings[18] + this.spinnerChars, 0);
                        this.submitRequest(requestTabs);
                    } else {
                        this.showMessage(this.strings[53], 1);
                    }
                }
                this.textBox = null;
                break;
            case 14:
                // 发布游戏留言
                this.textBox = this.createTextBox("", this.strings[49], 100);
                if (this.textBox != null) {
                    this.showFormAndWait(this.textBox);
                }
                if (this.pressedCommand != null && this.pressedCommand.equals(this.okCommand)) {
                    this.replyText = this.textBox.getString();
                    if (this.replyText != null && !this.replyText.equals("")) {
                        Vector requestTabs = new Vector();
                        requestTabs.addElement("gc");
                        if (this.needsLogin()) {
                            requestTabs.addElement("userinfo");
                        }
                        this.showMessage(this.strings[18] + this.spinnerChars, 0);
                        this.submitRequest(requestTabs);
                    } else {
                        this.showMessage(this.strings[53], 1);
                    }
                }
                this.textBox = null;
                break;
            case 15: {
                // 留言翻页
                Vector requestTabs = new Vector();
                requestTabs.addElement("gc");
                if (this.needsLogin()) {
                    requestTabs.addElement("userinfo");
                }
                this.showMessage(this.strings[18] + this.spinnerChars, 0);
                this.submitRequest(requestTabs);
                break;
            }
            default:
                break;
        }

        busy = false;
        this.mode = 0;
    }

    // 有用户名和密码但还没有会话密钥时需要同时登录
    private boolean needsLogin() {
        boolean loginNeeded = true;
        if (this.pollKey != null && this.pollKey.length() > 0
                || this.userName == null || this.userName.equals("")
                || this.password == null || this.password.equals("")) {
            loginNeeded = false;
        }
        return loginNeeded;
    }

    /**
     * 生成要请求的查询名列表
     */
    private Vector buildRequestList(boolean isLogin) {
        Vector queries = new Vector();
        if (isLogin) {
            queries.addElement("userinfo");
        }
        queries.addElement("qwp");
        for (int i = 0; i < this.tabStates.length - 1; ++i) {
            String queryName = ((Object[]) this.tabStates[i])[1].toString();
            boolean needLogin = ((Boolean) ((Object[]) this.tabStates[i])[4]).booleanValue();
            if (queryName != null && !queryName.equals("")) {
                if (isLogin) {
                    queries.addElement(queryName);
                } else if (!needLogin) {
                    queries.addElement(queryName);
                }
            }
        }
        // 新游戏推荐尚未加载时一并请求
        if (!((Boolean) ((Object[]) this.tabStates[this.tabStates.length - 1])[3]).booleanValue()) {
            queries.addElement("cre");
        }
        return queries;
    }

    /**
     * 绘制对话框外框、标题栏和左右按钮
     */
    private void drawDialogFrame(Graphics graphics, String leftLabel, String rightLabel) {
        graphics.setFont(this.fontBold);
        graphics.setColor(colorBar);
        graphics.fillRect(this.listAreaX - 2, this.listAreaY - 3 - this.lineHeight, this.listAreaWidth + 4, this.listAreaHeight + 4 + (this.lineHeight << 1) + 3);
        graphics.setColor(15527148);
        graphics.fillRect(this.listAreaX, this.listAreaY, this.listAreaWidth, this.listAreaHeight);
        // 左右按钮框
        graphics.drawRect(this.listAreaX, this.listAreaY + this.listAreaHeight + 1, this.listAreaWidth / 2, this.lineHeight);
        graphics.drawRect(this.listAreaX + this.listAreaWidth / 2, this.listAreaY + this.listAreaHeight + 1, this.listAreaWidth / 2 - 1, this.lineHeight);
        // 标题框
        graphics.drawRect(this.listAreaX, this.listAreaY - this.lineHeight - 1, this.listAreaWidth - 1, this.lineHeight - 1);

        graphics.drawString(leftLabel, this.listAreaX + (this.listAreaWidth / 2 - this.fontBold.stringWidth(leftLabel)) / 2,
                this.listAreaY + this.listAreaHeight + 1 + (this.lineHeight - this.fontBold.getHeight()) / 2, 0);
        graphics.setFont(this.fontPlain);
        graphics.drawString(rightLabel, this.listAreaX + (this.listAreaWidth / 2 - this.fontBold.stringWidth(rightLabel)) / 2 + this.listAreaWidth / 2,
                this.listAreaY + this.listAreaHeight + 1 + (this.lineHeight - this.fontBold.getHeight()) / 2, 0);

        // 标题过长时左右滚动
        graphics.setClip(this.listAreaX, this.listAreaY - this.lineHeight - 1, this.listAreaWidth - 1, this.lineHeight - 1);
        graphics.setFont(this.fontBold);
        if (this.fontBold.stringWidth(this.marqueeText) < this.listAreaWidth) {
            graphics.drawString(this.marqueeText, this.listAreaX + (this.listAreaWidth - this.fontBold.stringWidth(this.marqueeText)) / 2,
                    this.listAreaY - this.lineHeight - 1 + (this.lineHeight - this.fontBold.getHeight()) / 2, 0);
        } else {
            graphics.drawString(this.marqueeText, this.listAreaX + 4 + this.marqueeOffset,
                    this.listAreaY - this.lineHeight - 1 + (this.lineHeight - this.fontBold.getHeight()) / 2, 0);
            if (this.marqueeDirection) {
                this.marqueeOffset -= 2;
                if (this.marqueeOffset + this.fontBold.stringWidth(this.marqueeText) < this.listAreaWidth - 4) {
                    this.marqueeDirection = !this.marqueeDirection;
                }
            } else {
                this.marqueeOffset += 2;
                if (this.marqueeOffset >= 0) {
                    this.marqueeDirection = !this.marqueeDirection;
                }
            }
        }

        // 剪辑区域设为列表区
        graphics.setClip(this.listAreaX, this.listAreaY, this.listAreaWidth, this.listAreaHeight);
    }

    /**
     * 绘制对话框内容（图片、文字、分隔线）
     */
    private void drawListItems(Graphics graphics) {
        int y = 0;
        graphics.setFont(this.fontPlain);
        for (int i = 0; i < dialogItems.size(); ++i) {
            Object[] entry = (Object[]) dialogItems.elementAt(i);
            int type = Integer.parseInt(entry[0].toString());
            switch (type) {
                case 0: {
                    Image image = (Image) entry[1];
                    graphics.drawImage(image, listOffsetX + this.listAreaX + 4, y + listOffsetY + this.listAreaY + 2, 0);
                    y += image.getHeight();
                    // 图片比列表宽时左右来回滚动
                    if (image.getWidth() + 4 > this.listAreaWidth) {
                        if (this.imageDirection) {
                            listOffsetX -= 2;
                            if (listOffsetX + image.getWidth() + 4 < this.listAreaWidth - 4) {
                                this.imageDirection = !this.imageDirection;
                            }
                            break;
                        }
                        listOffsetX += 2;
                        if (listOffsetX >= 0) {
                            this.imageDirection = !this.imageDirection;
                        }
                    }
                    break;
                }
                case 1: {
                    graphics.setColor(Integer.parseInt(entry[2].toString()));
                    String[] lines = wrapText(entry[1].toString(), this.fontPlain, this.listAreaWidth - 4);
                    for (int k = 0; k < lines.length; ++k) {
                        graphics.drawString(lines[k], this.listAreaX + 4, listOffsetY + this.listAreaY + y + (this.lineHeight - this.fontPlain.getHeight()) / 2, 0);
                        y += this.lineHeight;
                    }
                    break;
                }
                case 2: {
                    graphics.setColor(Integer.parseInt(entry[2].toString()));
                    int height = Integer.parseInt(entry[1].toString());
                    graphics.fillRect(this.listAreaX + 2, y + listOffsetY + this.listAreaY, this.listAreaWidth - 4, height);
                    y += height;
                    break;
                }
                default:
                    break;
            }
        }
        this.listHeight = y;
    }

    /**
     * 解析介绍、短信内容与提示文字
     */
    private void parseIntro(String streamContent) {
        try {
            if (!streamContent.equals("null")) {
                JsonArray jsonArr = new JsonArray(streamContent);
                for (int i = 0; i < jsonArr.length(); ++i) {
                    JsonObject entry = (JsonObject) jsonArr.get(i);
                    if (entry.getString("title").equals("intro")) {
                        this.introText = entry.getString("desc");
                    } else if (entry.getString("title").equals("sms_context")) {
                        this.smsText = entry.getString("desc");
                    } else if (entry.getString("title").equals("prompt_context")) {
                        this.promptText = entry.getString("desc");
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 把号码按5位一组转成字符码，至少5个字符
    private String encodeCode(long inputVal, int codeLength) {
        StringBuffer sb = new StringBuffer();
        for (; inputVal != 0L; inputVal >>>= 5) {
            sb.insert(0, this.charTable[(int) (inputVal & 31L)]);
        }
        while (sb.length() < 5) {
            sb.insert(0, this.charTable[0]);
        }
        return sb.toString();
    }

    /**
     * 上传通讯录，找出还未注册的联系人并显示邀请对话框
     */
    private void importContacts() {
        try {
            Vector phoneContacts = readPhoneContacts();
            Vector registered = new Vector();
            this.contacts = new Vector();
            if (phoneContacts.size() > 0) {
                int count = 0;
                StringBuffer contactStr = new StringBuffer();
                for (int i = 0; i < phoneContacts.size(); ++i) {
                    contactStr.append("{\"msisdn\":\"" + ((Hashtable) phoneContacts.elementAt(i)).get("tel").toString()
                            + "\",\"name\":\"" + ProfileLink.replace(ProfileLink.replace(((Hashtable) phoneContacts.elementAt(i)).get("name").toString(), "\\", "\\\\"), "\"", "\\\"") + "\"}");
                    ++count;
                    // 每批最多maxContacts条
                    if (count != this.maxContacts && i != phoneContacts.size() - 1) {
                        contactStr.append(",");
                    } else {
                        registered = this.importPhoneBook(contactStr.toString(), registered);
                        contactStr = new StringBuffer();
                        count = 0;
                    }
                }
                this.contacts = dedupeContacts(phoneContacts, registered);
                if (this.contacts.size() > 0) {
                    this.selectedRow = 0;
                    this.pageIndex = 0;
                    listOffsetY = 0;
                    dialogItems = new Vector();
                    dialogItems.addElement(makeDialogEntry(1,
                            ProfileLink.replace(ProfileLink.replace(this.promptText, "$(count1)", registered.size() + ""), "$(count2)", this.contacts.size() + ""),
                            colorDark));
                    dialogSpec = buildDialogSpec(this.strings[41], this.strings[32], "doing", "cancel", "11", "", this.strings[24]);
                    return;
                }
                this.showMessage(this.strings[19] + registered.size() + this.strings[20], 1);
                return;
            }
            this.showMessage(this.strings[21], 1);
        } catch (Exception ex) {
            this.showMessage(this.strings[22], 1);
        }
    }

    /**
     * 进入联系人选择列表
     */
    private void enterContactPicker() {
        if (this.contacts.size() % this.rowsPerPage > 0) {
            this.pageCount = this.contacts.size() / this.rowsPerPage + 1;
        } else {
            this.pageCount = this.contacts.size() / this.rowsPerPage;
        }
        this.pageIndex = 0;
        this.selectedRow = 0;
        listOffsetY = 0;
        screenState = 2;
    }

    /**
     * 提交已发送的邀请码
     */
    private void submitCodes(Vector codeList) {
        busy = true;
        this.showMessage(this.strings[47] + this.spinnerChars, 1);
        StringBuffer codeBuf = new StringBuffer();
        for (int i = 0; i < codeList.size(); ++i) {
            codeBuf.append("{\"code\":\"" + ((Hashtable) codeList.elementAt(i)).get("code").toString() + "\"}");
            if (i < codeList.size() - 1) {
                codeBuf.append(",");
            }
        }
        StringBuffer postParams = new StringBuffer();
        postParams.append("uid=" + this.userId);
        postParams.append("&cp=" + this.cpId);
        postParams.append("&gameCode=" + this.gameCode);
        postParams.append("&keytext=cin");
        postParams.append("&key=[" + codeBuf.toString() + "]");
        postParams.append("&locale=" + this.localeCode);

        Hashtable response = this.requestWithRetry(netAddr, postParams.toString());
        int responseCode = Integer.parseInt(response.get("code").toString());
        if (responseCode == 0) {
            this.handleResponse((byte[]) response.get("data"));
        } else {
            this.showMessage(this.strings[25] + "(" + responseCode + ")", 1);
        }
        busy = true;
    }

    /**
     * 上传一批通讯录，把服务器返回的已注册用户加入列表
     */
    private Vector importPhoneBook(String phoneBook, Vector registered) {
        busy = true;
        try {
            this.showMessage(this.strings[40] + this.spinnerChars, 0);

            StringBuffer importStr = new StringBuffer();
            importStr.append("cmd=import");
            importStr.append("&uid=" + this.userId);
            importStr.append("&nickname=" + this.userName);
            importStr.append("&gamecode=" + this.gameCode);
            importStr.append("&rop=" + this.rop);
            importStr.append("&phonebook=[" + phoneBook + "]");
            importStr.append("&f=1");
            importStr.append("&locale=" + this.localeCode);

            Hashtable response = this.requestWithRetry(passportAddr, importStr.toString());
            int responseCode = Integer.parseInt(response.get("code").toString());
            if (responseCode == 0) {
                ByteArrayInputStream bais = new ByteArrayInputStream((byte[]) response.get("data"));
                String retStr = new DataInputStream(bais).readUTF();
                if (retStr.indexOf("[") != -1 && retStr.indexOf("]") != -1) {
                    JsonArray jsonArr = new JsonArray(retStr);
                    for (int i = 0; i < jsonArr.length(); ++i) {
                        JsonObject jsonObj = (JsonObject) jsonArr.get(i);
                        Hashtable contactEntry = new Hashtable();
                        contactEntry.put("tel", jsonObj.getString("msisdn"));
                        contactEntry.put("name", jsonObj.getString("nickname"));
                        registered.addElement(contactEntry);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        busy = false;
        return registered;
    }

    // 从联系人列表中删除已注册的号码（忽略"+"和空格）
    private static Vector dedupeContacts(Vector contactList, Vector registeredList) {
        for (int i = 0; i < registeredList.size(); ++i) {
            String registeredUser = ((Hashtable) registeredList.elementAt(i)).get("tel").toString();
            for (int j = 0; j < contactList.size(); ++j) {
                String localUser = ((Hashtable) contactList.elementAt(j)).get("tel").toString();
                localUser = ProfileLink.replace(ProfileLink.replace(localUser, "+", ""), " ", "");
                if (localUser.equals(ProfileLink.replace(ProfileLink.replace(registeredUser, "+", ""), " ", ""))) {
                    contactList.removeElementAt(j);
                    break;
                }
            }
        }
        return contactList;
    }

    /**
     * 通过PIM读取手机联系人（姓名与最多5个号码）
     */
    private static Vector readPhoneContacts() {
        Vector contactData = new Vector();
        try {
            String[] lists = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);
            for (int i = 0; i < lists.length && i < 1000; ++i) {
                ContactList contactListObj = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, lists[i]);
                Enumeration items = contactListObj.items();
                while (items.hasMoreElements()) {
                    Contact contact = (Contact) items.nextElement();
                    String contactName = contact.getString(Contact.FORMATTED_NAME, 0);
                    if (contactName != null) {
                        for (int j = 0; j < 5; ++j) {
                            String contactPhone;
                            try {
                                contactPhone = contact.getString(Contact.TEL, j);
                            } catch (Exception ex) {
                                break;
                            }
                            if (contactPhone != null) {
                                Hashtable contactEntry = new Hashtable();
                                contactEntry.put("select", "y");
                                contactEntry.put("name", contactName);
                                contactEntry.put("tel", contactPhone);
                                contactData.addElement(contactEntry);
                            }
                        }
                        if (contactData.size() >= 999) {
                            break;
                        }
                    }
                }
                if (contactListObj != null) {
                    contactListObj.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return contactData;
    }

    // 发送请求，失败时重试；尚未连通时-3错误会切换连接方式
    private Hashtable requestWithRetry(String serverAddr, String request) {
        Hashtable response = null;
        try {
            response = this.sendHttpRequest(serverAddr, request);
            int responseCode = Integer.parseInt(response.get("code").toString());
            if (responseCode == -3 && !this.connected) {
                this.isHttps = !this.isHttps;
            }
            if (responseCode < 0) {
                response = this.sendHttpRequest(serverAddr, request);
            }
            if (Integer.parseInt(response.get("code").toString()) == -5) {
                response = this.sendHttpRequest(serverAddr, request);
            }
            return response;
        } catch (Exception ex) {
            response.put("code", "-7");
            return response;
        }
    }

    // 发送HTTP请求，返回 {code, data}
    private Hashtable sendHttpRequest(String urlStr, String params) {
        Hashtable response = new Hashtable();
        try {
            Hashtable reqHeaders = new Hashtable();
            reqHeaders.put("Content-Type", "application/x-www-form-urlencoded");
            HttpRequest request = new HttpRequest(urlStr, httpMethod, params, reqHeaders);
            Hashtable result;
            try {
                result = HttpRequest.execute(request, this.isHttps, "");
            } catch (Exception ex) {
                response.put("code", "-3");
                return response;
            }
            if (result == null) {
                response.put("code", "-4");
                return response;
            }
            int code = Integer.parseInt(result.get("respCode").toString());
            if (code >= 200 && code <= 299 && result.get("data") != null) {
                this.connected = true;
                // 只接受这两种内容类型
                String contentType = result.get("contType").toString();
                if (contentType.indexOf("audio/midi") == -1 && contentType.indexOf("image/") == -1) {
                    response.put("code", "-5");
                    return response;
                }
                response.put("code", "0");
                response.put("data", result.get("data"));
                return response;
            }
            response.put("code", "-6");
            return response;
        } catch (Exception ex) {
            response.put("code", "-8");
            return response;
        }
    }

    /**
     * 首次联网前显示提示对话框
     *
     * @return 本次显示了对话框时为true
     */
    private boolean showFirstRunDialog() {
        if (firstRun) {
            firstRun = false;
            dialogItems = new Vector();
            dialogItems.addElement(makeDialogEntry(1, this.strings[48], colorDark));
            // 确认后以当前模式继续
            dialogSpec = buildDialogSpec(this.strings[30], this.strings[32], "doing", "cancel",
                    this.mode + "", "", this.strings[24] + this.strings[56]);
            return true;
        }
        return false;
    }

    /**
     * 创建对话框描述并切换到对话框画面
     */
    private static Hashtable buildDialogSpec(String leftButton, String rightButton,
                                             String leftAction, String rightAction,
                                             String leftValue, String rightValue, String title) {
        listOffsetY = 0;
        listOffsetX = 0;
        Hashtable dialog = new Hashtable();
        dialog.put("L_Txt", leftButton);
        dialog.put("R_Txt", rightButton);
        dialog.put("L_Act", leftAction);
        dialog.put("R_Act", rightAction);
        dialog.put("L_Value", leftValue);
        dialog.put("R_Value", rightValue);
        dialog.put("title", title);
        screenState = 10;
        return dialog;
    }

    /**
     * 对话框内容条目 {类型, 数据, 颜色}
     */
    private static Object[] makeDialogEntry(int type, Object data, int color) {
        Object[] entry = new Object[3];
        entry[0] = type + "";
        entry[1] = data;
        entry[2] = color + "";
        return entry;
    }

    /**
     * 把查询名列表合并为一个请求发送到服务器
     */
    private void submitRequest(Vector tabList) {
        if (this.showFirstRunDialog()) {
            return;
        }

        // 查询名以":"连接
        String queryNames = "";
        for (int i = 0; i < tabList.size(); ++i) {
            if (queryNames.equals("")) {
                queryNames = tabList.elementAt(i).toString();
            } else {
                queryNames = queryNames + ":" + tabList.elementAt(i).toString();
            }
        }

        StringBuffer params = new StringBuffer();
        if (this.userName != null && !this.userName.equals("")) {
            if (this.pollKey != null && !this.pollKey.equals("")) {
                params.append("key=" + this.pollKey);
            } else {
                params.append("u=" + this.userName);
                params.append("&p=" + this.password);
            }
        }

        if (this.mode == 12) {
            String action = ((Object[]) this.focusItem[1])[5].toString();
            params.append("&t=d");
            params.append("&oid=" + action.substring("GETPL=".length(), action.length()));
        } else if (this.mode == 13) {
            String action = ((Object[]) this.focusItem[1])[5].toString();
            params.append("&t=r");
            params.append("&oid=" + action.substring("GETPL=".length(), action.length()));
            params.append("&cnt=" + this.replyText);
        } else if (this.mode == 14) {
            params.append("&t=s");
            params.append("&cnt=" + this.replyText);
        } else if (this.mode == 15) {
            String action = ((Object[]) this.focusItem[1])[5].toString();
            params.append("&t=v");
            params.append("&pn=" + action.substring("plPage=".length(), action.length()));
        } else {
            params.append("&t=v");
        }
        params.append("&cp=" + this.cpId);
        params.append("&ua=" + this.userAgent);
        params.append("&gameCode=" + this.gameCode);
        params.append("&keytext=" + queryNames);
        params.append("&locale=" + this.localeCode);

        Hashtable response = this.requestWithRetry(netAddr, params.toString());
        int responseCode = Integer.parseInt(response.get("code").toString());
        if (responseCode == 0) {
            this.handleResponse((byte[]) response.get("data"));
        } else {
            this.showMessage(this.strings[25] + "(" + responseCode + ")", 1);
        }
        this.mode = 0;
    }

    /**
     * 查询名对应的页面序号，特殊查询返回995-999，找不到返回-1
     */
    private int tabIndexByName(String name) {
        int tabIndex = -1;
        if (name.equals("userinfo")) {
            return 999;
        }
        if (name.equals("doscore")) {
            return 998;
        }
        if (name.equals("qgi")) {
            return 997;
        }
        if (name.equals("qwp")) {
            return 996;
        }
        if (name.equals("cin")) {
            return 995;
        }
        for (int i = 0; i < this.tabStates.length; ++i) {
            if (((Object[]) this.tabStates[i])[1].toString().equals(name)) {
                tabIndex = i;
                break;
            }
        }
        return tabIndex;
    }

    /**
     * 处理服务器响应：先是JSON描述，然后依次是每个查询的内容，
     * 最后可能跟着新游戏图片数据
     */
    private void handleResponse(byte[] responseData) {
        if (this.mode == 0) {
            return;
        }
        try {
            Hashtable gameInfo = null;
            ByteArrayInputStream byteStream = new ByteArrayInputStream(responseData);
            DataInputStream dataInputStream = new DataInputStream(byteStream);
            String metadata = dataInputStream.readUTF();

            JsonArray jsonArray = new JsonArray(metadata);
            for (int q = 0; q < jsonArray.length(); ++q) {
                JsonObject contentObj = (JsonObject) jsonArray.get(q);
                int tabIndex = this.tabIndexByName(contentObj.getString("q"));
                String contText = dataInputStream.readUTF();
                int resultCode = Integer.parseInt(contentObj.getString("r"));
                switch (tabIndex) {
                    case 1:
                    case 998:
                        this.populateScoreTab(tabIndex, contText, resultCode, contentObj.getString("d"));
                        break;
                    case 2:
                        this.populateCommentTab(tabIndex, contText, resultCode, contentObj.getString("d"));
                        break;
                    case 3:
                        this.populateFriendTab(tabIndex, contText, resultCode, contentObj.getString("d"));
                        break;
                    case 4:
                    case 5:
                    case 6:
                        this.populateGameListTab(tabIndex, contText, resultCode, contentObj.getString("d"));
                        break;
                    case 7:
                        this.populateLinkTab(tabIndex, contText, resultCode, contentObj.getString("d"));
                        break;
                    case 8:
                    case 997:
                        contentObj.getString("d");
                        gameInfo = parseNewGameInfo(contText);
                        break;
                    case 995:
                        this.showMessage(contentObj.getString("d"), 1);
                        break;
                    case 996:
                        contentObj.getString("d");
                        this.parseIntro(contText);
                        break;
                    case 999:
                        this.loadUserSession(contText, resultCode, contentObj.getString("d"));
                        break;
                    default:
                        break;
                }
            }
            if (gameInfo == null) {
                if (this.mode == 7) {
                    this.showMessage(this.strings[25] + "(-9)", 1);
                }
                return;
            }

            // 读取剩余的图片数据
            int imageSize = Integer.parseInt(gameInfo.get("imgSize").toString());
            byte[] imageData = null;
            if (imageSize > 0) {
                byte[] imgBuffer = new byte[256];
                int imgLen = 0;
                ByteArrayOutputStream imgStream = new ByteArrayOutputStream();
                int bytesRead;
                while ((bytesRead = dataInputStream.read(imgBuffer, imgLen, 256 - imgLen)) >= 0) {
                    imgStream.write(imgBuffer, imgLen, bytesRead);
                    if ((imgLen += bytesRead) >= 256) {
                        imgLen = 0;
                    }
                }
                imageData = imgStream.toByteArray();
            }

            if (this.mode == 1) {
                // 保存新游戏信息到RMS
                this.newGameInfo[0] = "0";
                this.newGameInfo[1] = gameInfo.get("newGameName").toString();
                this.newGameInfo[2] = gameInfo.get("newGameLink").toString();
                this.newGameInfo[3] = gameInfo.get("newGameInfo").toString();
                try {
                    if (imageData != null) {
                        this.newGameImage = Image.createImage(imageData, 0, imageData.length);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                ByteArrayOutputStream saveStream = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(saveStream);
                try {
                    dos.writeUTF(this.newGameInfo[0]);
                    dos.writeUTF(this.newGameInfo[1]);
                    dos.writeUTF(this.newGameInfo[2]);
                    dos.writeUTF(this.newGameInfo[3]);
                    readWriteRecord(1, saveStream.toByteArray(), "lakooRms");
                    dos.close();
                    saveStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                this.buildNewGamePage();
                // 标记新游戏推荐页已加载
                ((Object[]) this.tabStates[this.tabIndexByName("cre")])[3] = new Boolean(true);
            } else {
                // 以对话框显示游戏信息
                listOffsetY = 0;
                listOffsetX = 0;
                this.imageDirection = true;
                dialogItems = new Vector();
                try {
                    if (imageData != null) {
                        dialogItems.addElement(makeDialogEntry(0, Image.createImage(imageData, 0, imageData.length), colorDark));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                dialogItems.addElement(makeDialogEntry(1, gameInfo.get("newGameInfo").toString(), colorDark));
                dialogSpec = buildDialogSpec(this.strings[31], this.strings[32], "jump_wap", "cancel",
                        gameInfo.get("newGameLink").toString(), "",
                        gameInfo.get("newGameName").toString());
            }

            dataInputStream.close();
            byteStream.close();
            this.nextFocusItem = null;
        } catch (Exception ex) {
            this.showMessage(this.strings[27] + "(-7)", 1);
        }
    }

    /**
     * 绘制页面、消息框、联系人列表、对话框、底部状态栏与滚动箭头
     */
    protected final void paint(Graphics graphics) {
        if (!this.fullMenu || screenState != 10) {
            this.scrollOffset = 0;
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            fillBand(graphics, this.colorBackdrop, 0, this.screenWidth, this.screenHeight + 30);
            this.itemCount = 0;

            for (int page = 0; page < this.screenPages.length; ++page) {
                if (this.screenPages[page] != null) {
                    Vector container = (Vector) this.screenPages[page];
                    int rowCount = container.size();
                    boolean expanded = ((Boolean) ((Object[]) this.tabStates[page])[2]).booleanValue();
                    // 未展开的标签页只显示标题与分隔线
                    if (!expanded && rowCount > 2) {
                        rowCount = 2;
                    }
                    for (int row = 0; row < rowCount; ++row) {
                        Object[] group = (Object[]) container.elementAt(row);
                        int tabIdx = Integer.parseInt(group[0].toString());
                        int bgColor = Integer.parseInt(group[3].toString());
                        int rowHeight = Integer.parseInt(group[2].toString());
                        fillBand(graphics, bgColor, this.scrollY + this.scrollOffset, this.screenWidth, rowHeight);
                        Vector items = (Vector) group[1];
                        for (int k = 0; k < items.size(); ++k) {
                            Object[] item = (Object[]) items.elementAt(k);
                            int type = Integer.parseInt(item[0].toString());
                            if (type == 0 || type == 1 || type == 3) {
                                if (((Boolean) item[1]).booleanValue()) {
                                    ++this.itemCount;
                                }
                            }
                            if (this.scrollY + this.scrollOffset < this.screenHeight - this.lineHeight && this.scrollY + this.scrollOffset + rowHeight > 0) {
                                switch (type) {
                                    case 0: {
                                        // 图片
                                        boolean focusable = ((Boolean) item[1]).booleanValue();
                                        Image image = (Image) item[2];
                                        int itemY = this.scrollOffset + alignOffset(Integer.parseInt(item[4].toString()), rowHeight, image.getHeight());
                                        int itemX = Integer.parseInt(item[3].toString());
                                        this.handleItemSelect(0, focusable, item, itemY, rowHeight, tabIdx);
                                        graphics.drawImage(image, itemX, this.scrollY + itemY, 0);
                                        if (this.focusItem != null && item == this.focusItem[1]) {
                                            graphics.setColor(this.colorBorder);
                                            graphics.drawRect(itemX, this.scrollY + itemY, image.getWidth(), image.getHeight());
                                        }
                                        break;
                                    }
                                    case 1: {
                                        // 文字
                                        boolean focusable = ((Boolean) item[1]).booleanValue();
                                        Font font = (Font) item[6];
                                        int itemY = this.scrollOffset + alignOffset(Integer.parseInt(item[4].toString()), rowHeight, font.getHeight());
                                        int textColor = Integer.parseInt(item[7].toString());
                                        int itemX = Integer.parseInt(item[3].toString());
                                        String displayText = ProfileLink.replace(item[2].toString(), "${GAME}", this.gameName);
                                        this.handleItemSelect(1, focusable, item, itemY, rowHeight, tabIdx);
                                        boolean scrolling = false;
                                        if (this.focusItem != null && item == this.focusItem[1]) {
                                            if (item[5].toString().equals("TITLE")) {
                                                boolean tabExpanded = ((Boolean) ((Object[]) this.tabStates[tabIdx])[2]).booleanValue();
                                                if (tabExpanded && tabIdx != this.tabStates.length - 1) {
                                                    fillBand(graphics, colorBar, this.scrollY + this.scrollOffset, this.screenWidth, rowHeight);
                                                    textColor = this.colorWhite;
                                                } else {
                                                    fillBand(graphics, this.colorTitleBar, this.scrollY + this.scrollOffset, this.screenWidth, rowHeight);
                                                    textColor = colorDark;
                                                }
                                                scrolling = true;
                                            } else {
                                                graphics.setColor(this.colorHighlight);
                                                graphics.fillRect(itemX - 1, this.scrollY + itemY - 1, font.stringWidth(displayText) + 2, font.getHeight() + 2);
                                                graphics.setColor(this.colorBorder);
                                                graphics.drawRect(itemX - 1, this.scrollY + itemY - 1, font.stringWidth(displayText) + 2, font.getHeight() + 2);
                                            }
                                        }
                                        graphics.setFont(font);
                                        graphics.setColor(textColor);
                                        if (scrolling) {
                                            // 选中的标题过长时左右滚动
                                            if (itemX + font.stringWidth(displayText) > this.screenWidth) {
                                                if (this.titleScrollLeft) {
                                                    --this.marqueeX;
                                                    if (this.marqueeX + itemX + font.stringWidth(displayText) < this.screenWidth - 10) {
                                                        this.titleScrollLeft = false;
                                                    }
                                                } else {
                                                    ++this.marqueeX;
                                                    if (this.marqueeX > 0) {
                                                        this.titleScrollLeft = true;
                                                    }
                                                }
                                            }
                                            graphics.drawString(displayText, this.marqueeX + itemX, this.scrollY + itemY, 0);
                                            break;
                                        }
                                        graphics.drawString(displayText, itemX, this.scrollY + itemY, 0);
                                        break;
                                    }
                                    case 2:
                                        // 分隔线
                                        graphics.setColor(Integer.parseInt(item[4].toString()));
                                        graphics.fillRect(Integer.parseInt(item[1].toString()), this.scrollY + this.scrollOffset,
                                                Integer.parseInt(item[2].toString()), Integer.parseInt(item[3].toString()));
                                        break;
                                    case 3: {
                                        // 输入框
                                        boolean focusable = ((Boolean) item[1]).booleanValue();
                                        String label = item[2].toString();
                                        String title = item[3].toString();
                                        int boxX = Integer.parseInt(item[4].toString());
                                        int boxWidth = Integer.parseInt(item[5].toString());
                                        int boxHeight = Integer.parseInt(item[6].toString());
                                        int boxColor = Integer.parseInt(item[7].toString());
                                        int align = Integer.parseInt(item[8].toString());
                                        String valueTemplate = item[9].toString();
                                        Font font = (Font) item[10];
                                        int textColor = Integer.parseInt(item[11].toString());
                                        String value = ProfileLink.replace(ProfileLink.replace(valueTemplate, "${username}", this.userName), "${password}", this.password);
                                        int boxY = this.scrollOffset + alignOffset(align, rowHeight, rowHeight);
                                        this.handleItemSelect(3, focusable, item, boxY, rowHeight, tabIdx);
                                        graphics.setColor(boxColor);
                                        if (this.focusItem != null && item == this.focusItem[1]) {
                                            graphics.setColor(this.colorBorder);
                                        }
                                        graphics.fillRect(boxX + font.stringWidth(label) + 2, this.scrollY + boxY, boxWidth, boxHeight);
                                        graphics.setColor(colorDark);
                                        graphics.drawRect(boxX + font.stringWidth(label) + 2, this.scrollY + boxY, boxWidth, boxHeight);
                                        int textY = this.scrollOffset + alignOffset(align, rowHeight, font.getHeight());
                                        graphics.setFont(font);
                                        graphics.setColor(textColor);
                                        graphics.drawString(label, boxX, this.scrollY + textY, 0);
                                        if (title.equals("password")) {
                                            // 密码以星号显示
                                            if (this.password != null && !this.password.equals("")) {
                                                graphics.drawString("******", boxX + font.stringWidth(label) + 5, this.scrollY + textY, 0);
                                                break;
                                            }
                                            graphics.drawString("", boxX + font.stringWidth(label) + 5, this.scrollY + textY, 0);
                                            break;
                                        }
                                        graphics.drawString(value, boxX + font.stringWidth(label) + 5, this.scrollY + textY, 0);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                        this.scrollOffset += rowHeight;
                    }
                }
            }
        }

        // 消息框
        if (this.mode > 0 || screenState == 1) {
            graphics.setFont(this.fontPlain);
            graphics.setColor(3355443);
            graphics.fillRect((this.screenWidth - this.messageWidth) / 2 - 5,
                    (this.screenHeight - this.messageHeight) / 2 - 3,
                    this.messageWidth + 10, this.messageHeight + 6);
            graphics.setColor(this.colorWhite);
            for (int i = 0; i < this.messageLines.length; ++i) {
                graphics.drawString(this.messageLines[i],
                        (this.screenWidth - this.messageWidth) / 2,
                        (this.screenHeight - this.messageHeight) / 2 + this.lineHeight * i + (this.lineHeight - this.fontPlain.getHeight()) / 2,
                        0);
            }
        }

        // 联系人选择列表
        if (screenState == 2) {
            this.drawDialogFrame(graphics, this.strings[28], this.strings[32]);
            this.marqueeText = ProfileLink.replace(ProfileLink.replace(this.strings[38], "${pageCount}", this.pageCount + ""), "${page}", (this.pageIndex + 1) + "");
            graphics.setFont(this.fontPlain);
            if ((this.selectedRow + 1) * this.lineHeight + listOffsetY > this.listAreaHeight) {
                listOffsetY -= this.lineHeight;
            }
            if (this.selectedRow * this.lineHeight + listOffsetY < 0) {
                listOffsetY += this.lineHeight;
            }

            int drawnHeight = 0;
            for (int row = 0; row < this.rowsPerPage; ++row) {
                int index = row + this.pageIndex * this.rowsPerPage;
                if (index < this.contacts.size()) {
                    String text;
                    if (this.selectedRow == row) {
                        // 选中行显示号码
                        graphics.setColor(this.colorHighlight);
                        graphics.fillRect(this.listAreaX, listOffsetY + this.listAreaY + this.lineHeight * row, this.listAreaWidth - 1, this.lineHeight);
                        graphics.setColor(this.colorFocus);
                        graphics.drawRect(this.listAreaX, listOffsetY + this.listAreaY + this.lineHeight * row, this.listAreaWidth - 1, this.lineHeight);
                        text = ((Hashtable) this.contacts.elementAt(index)).get("tel").toString();
                    } else {
                        text = ((Hashtable) this.contacts.elementAt(index)).get("name").toString();
                    }
                    // 复选框
                    graphics.setColor(colorDark);
                    graphics.drawRect(this.listAreaX + 5, listOffsetY + this.listAreaY + (this.lineHeight - 5) / 2 + this.lineHeight * row - 3, 10, 10);
                    if (((Hashtable) this.contacts.elementAt(index)).get("select").toString().equals("y")) {
                        graphics.setColor(colorAccent);
                        graphics.fillRect(this.listAreaX + 8, listOffsetY + this.listAreaY + (this.lineHeight - 5) / 2 + this.lineHeight * row, 5, 5);
                    }
                    graphics.setColor(colorDark);
                    graphics.drawString(text, this.listAreaX + 20, listOffsetY + this.listAreaY + (this.lineHeight - this.fontPlain.getHeight()) / 2 + this.lineHeight * row, 0);
                    drawnHeight += this.lineHeight;
                }
            }
            this.listContentHeight = drawnHeight;
        }

        // 对话框
        if (screenState == 10) {
            this.drawDialogFrame(graphics, dialogSpec.get("L_Txt").toString(), dialogSpec.get("R_Txt").toString());
            this.marqueeText = dialogSpec.get("title").toString();
            this.drawListItems(graphics);
        }

        this.contentHeight = this.scrollOffset;

        // 底部状态栏
        graphics.setColor(colorBar);
        graphics.fillRect(0, this.screenHeight - this.lineHeight, this.screenWidth, this.lineHeight);
        graphics.setFont(this.fontPlain);
        graphics.setColor(this.colorWhite);
        String leftStr = this.strings[32];
        switch (statusMode) {
            case 1:
                leftStr = this.strings[33];
                break;
            case 2:
                leftStr = this.strings[39];
                break;
            default:
                break;
        }
        graphics.drawString(leftStr, 5, this.screenHeight - this.lineHeight + (this.lineHeight - this.fontPlain.getHeight()) / 2, 0);
        graphics.drawString(this.cpName, this.screenWidth - 5 - this.fontPlain.stringWidth(this.cpName), this.screenHeight - this.lineHeight + (this.lineHeight - this.fontPlain.getHeight()) / 2, 0);

        // 内容超出显示区域时画上下箭头
        int pos = 0;
        int total = 0;
        int topY = 0;
        int bottomY = 0;
        int viewportH = 0;
        switch (screenState) {
            case 0:
                pos = this.scrollY;
                total = this.contentHeight;
                viewportH = this.screenHeight - this.lineHeight;
                topY = 0;
                bottomY = this.screenHeight - this.lineHeight - 7;
                break;
            case 2:
                pos = listOffsetY;
                total = this.listContentHeight;
                viewportH = this.listAreaHeight;
                topY = this.listAreaY;
                bottomY = this.listAreaY + viewportH - 7;
                break;
            case 10:
                pos = listOffsetY;
                total = this.listHeight;
                viewportH = this.listAreaHeight;
                topY = this.listAreaY;
                bottomY = this.listAreaY + viewportH - 7;
                break;
            default:
                break;
        }

        // 箭头定时跳动
        if (System.currentTimeMillis() - this.lastPaintTime > this.arrowBlinkInterval) {
            topY += 6;
            bottomY -= 6;
            this.lastPaintTime = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - this.lastPaintTime > this.arrowBlinkInterval) {
            this.lastPaintTime = System.currentTimeMillis();
        }

        if (pos < 0) {
            graphics.setColor(16777062);
            graphics.fillTriangle(this.screenWidth / 2, topY, this.screenWidth / 2 - 7, topY + 7, this.screenWidth / 2 + 7, topY + 7);
            graphics.setColor(10066176);
            graphics.drawLine(this.screenWidth / 2, topY, this.screenWidth / 2 - 7, topY + 7);
            graphics.drawLine(this.screenWidth / 2, topY, this.screenWidth / 2 + 7, topY + 7);
            graphics.drawLine(this.screenWidth / 2 + 7, topY + 7, this.screenWidth / 2 - 7, topY + 7);
        }

        if (pos + total > viewportH) {
            graphics.setColor(16777062);
            graphics.fillTriangle(this.screenWidth / 2 - 7, bottomY, this.screenWidth / 2 + 7, bottomY, this.screenWidth / 2, bottomY + 7);
            graphics.setColor(10066176);
            graphics.drawLine(this.screenWidth / 2 - 7, bottomY, this.screenWidth / 2 + 7, bottomY);
            graphics.drawLine(this.screenWidth / 2 + 7, bottomY, this.screenWidth / 2, bottomY + 7);
            graphics.drawLine(this.screenWidth / 2 - 7, bottomY, this.screenWidth / 2, bottomY + 7);
        }
    }

    /**
     * 填充横条，颜色为负数时不填充
     */
    private static void fillBand(Graphics graphics, int backgroundColor, int yPos, int width, int height) {
        if (backgroundColor >= 0) {
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, yPos, width, height);
        }
    }

    /**
     * 显示居中的消息框
     */
    private void showMessage(String message, int messageType) {
        this.messageLines = wrapText(message, this.fontPlain, this.screenWidth / 4 * 3);
        this.messageWidth = 0;
        this.messageHeight = 0;
        for (int i = 0; i < this.messageLines.length; ++i) {
            int lineWidth;
            if ((lineWidth = this.fontPlain.stringWidth(this.messageLines[i])) > this.messageWidth) {
                this.messageWidth = lineWidth;
            }
        }
        this.messageHeight = this.lineHeight * this.messageLines.length;
        // 0=等待中, 1=按键关闭
        screenState = messageType;
    }

    /**
     * 绘制每个条目时调用：维护焦点与前后焦点，处理上下移动和确认操作
     *
     * @param itemType 0=图片, 1=文字, 3=输入框
     */
    private void handleItemSelect(int itemType, boolean isFocusable, Object[] item, int y, int height, int tabIndex) {
        if (isFocusable) {
            if (this.focusItem == null) {
                this.focusItem = makeFocusEntry(this.itemCount, item, y, height, tabIndex);
            } else if (this.focusItem[1].equals(item)) {
                this.focusItem[0] = this.itemCount + "";
                this.focusItem[2] = y + "";
                this.focusItem[3] = height + "";
                this.focusItem[4] = tabIndex + "";
            }

            if (this.focusItem != null) {
                if (Integer.parseInt(this.focusItem[0].toString()) + 1 == this.itemCount && this.nextFocusItem == null) {
                    this.nextFocusItem = makeFocusEntry(this.itemCount, item, y, height, tabIndex);
                }
                if (this.nextFocusItem != null && Integer.parseInt(this.focusItem[0].toString()) + 1 != Integer.parseInt(this.nextFocusItem[0].toString())) {
                    this.nextFocusItem = null;
                }
                if (Integer.parseInt(this.focusItem[0].toString()) - 1 == this.itemCount && this.prevFocusItem == null) {
                    this.prevFocusItem = makeFocusEntry(this.itemCount, item, y, height, tabIndex);
                }
                if (this.prevFocusItem != null && Integer.parseInt(this.focusItem[0].toString()) - 1 != Integer.parseInt(this.prevFocusItem[0].toString())) {
                    this.prevFocusItem = null;
                }
            }
        }

        // 向下：移到下一项，没有下一项时向下滚动
        if (this.navDirection == this.navDown) {
            if (this.nextFocusItem != null) {
                if (this.nextFocusItem[1].equals(item)) {
                    this.focusItem = makeFocusEntry(this.itemCount, item, y, height, tabIndex);
                    this.navDirection = 0;
                    this.nextFocusItem = null;
                    this.prevFocusItem = null;
                }
            } else if (this.scrollY + this.contentHeight > this.screenHeight - (this.lineHeight << 1)) {
                this.scrollY -= this.scrollStep;
                this.navDirection = 0;
                this.nextFocusItem = null;
                this.prevFocusItem = null;
            }
        }

        // 向上：移到上一项，没有上一项时向上滚动
        if (this.navDirection == this.navUp) {
            if (this.prevFocusItem != null) {
                if (this.prevFocusItem[1].equals(item)) {
                    this.focusItem = makeFocusEntry(this.itemCount, item, y, height, tabIndex);
                    this.navDirection = 0;
                    this.nextFocusItem = null;
                    this.prevFocusItem = null;
                }
            } else {
                if (this.scrollY < 0) {
                    this.scrollY += this.scrollStep;
                    this.nextFocusItem = null;
                    this.prevFocusItem = null;
                }
                if (this.scrollY > 0) {
                    this.scrollY = 0;
                }
                this.navDirection = 0;
            }
        }

        // 确认：根据焦点条目的动作切换模式
        if (this.navDirection == this.navFire && this.focusItem != null && this.focusItem[1].equals(item)) {
            switch (itemType) {
                case 1: {
                    String action = ((Object[]) this.focusItem[1])[5].toString();
                    if (action.equals("TITLE")) {
                        boolean loaded = ((Boolean) ((Object[]) this.tabStates[tabIndex])[3]).booleanValue();
                        if (!loaded) {
                            this.showMessage(this.strings[18] + this.spinnerChars, 0);
                            this.mode = 1;
                        } else {
                            this.selectTab(Integer.parseInt(this.focusItem[4].toString()));
                        }
                    } else if (action.equals("REST")) {
                        this.focusItem = this.prevFocusItem;
                        this.showMessage(this.strings[18] + this.spinnerChars, 0);
                        this.mode = 9;
                    } else if (action.equals("REST_CRE")) {
                        this.showMessage(this.strings[18] + this.spinnerChars, 0);
                        boolean scoreExpanded = ((Boolean) ((Object[]) this.tabStates[this.tabIndexByName("loadscore")])[2]).booleanValue();
                        if (!scoreExpanded) {
                            this.mode = 1;
                        } else {
                            this.mode = 10;
                        }
                    } else if (action.equals("SHOW_PSW")) {
                        // 切换密码的显示/隐藏
                        Vector loginRows = (Vector) this.screenPages[0];
                        Vector passwordRowItems = (Vector) ((Object[]) loginRows.elementAt(2))[1];
                        if (((Object[]) passwordRowItems.elementAt(0))[2].toString().indexOf("****") > 0) {
                            ((Object[]) passwordRowItems.elementAt(0))[2] = this.strings[1] + this.password;
                            ((Object[]) passwordRowItems.elementAt(1))[2] = this.strings[12];
                        } else {
                            ((Object[]) passwordRowItems.elementAt(0))[2] = this.strings[1] + "******";
                            ((Object[]) passwordRowItems.elementAt(1))[2] = this.strings[11];
                        }
                    } else if (action.equals("REG_ID")) {
                        this.showMessage(this.strings[36], 0);
                        this.mode = 8;
                    } else if (action.equals("OST")) {
                        String description = ((Object[]) this.focusItem[1])[8].toString();
                        if (description.length() > 0) {
                            this.showMessage(description, 1);
                        }
                    } else if (action.indexOf("MSGBOX=") == 0) {
                        this.showMessage(this.strings[18] + this.spinnerChars, 0);
                        this.mode = 7;
                    } else if (action.indexOf("http://") == 0) {
                        this.openUrl(action);
                    } else if (action.indexOf("poll:") != -1) {
                        this.showMessage(this.strings[34] + this.spinnerChars, 0);
                        this.mode = 2;
                    } else if (action.endsWith("upPhoneMumber")) {
                        this.showMessage(this.strings[35] + this.spinnerChars, 0);
                        this.mode = 3;
                    } else if (action.indexOf("GETPL=") != -1) {
                        this.showMessage(this.strings[18] + this.spinnerChars, 0);
                        this.mode = 12;
                    } else if (action.equals("sendPL")) {
                        this.mode = 14;
                    } else if (action.indexOf("plPage=") != -1) {
                        this.mode = 15;
                    }
                    this.navDirection = 0;
                    break;
                }
                case 3: {
                    // 打开输入框编辑用户名或密码
                    this.showMessage(this.strings[36], 0);
                    String txtInput = ProfileLink.replace(((Object[]) this.focusItem[1])[9].toString(), "${username}", this.userName);
                    this.textBox = this.createTextBox(ProfileLink.replace(txtInput, "${password}", this.password), ((Object[]) this.focusItem[1])[3].toString(), 12);
                    this.mode = 4;
                    this.navDirection = 0;
                    break;
                }
                default:
                    break;
            }
        }

        // 首次聚焦电话簿上传按钮时显示一次介绍
        if (this.focusItem != null && screenState == 0 && this.uploadIntroState != null && this.focusItem[1].equals(this.uploadIntroState.get("cont")) && this.uploadIntroState.get("count").equals("0")) {
            this.showMessage(((Object[]) this.uploadIntroState.get("cont"))[8].toString(), 1);
            this.uploadIntroState.put("count", "1");
        }
    }

    /**
     * 计算垂直对齐偏移
     *
     * @param alignment 0=顶部, 1=居中, 2=底部
     */
    private static int alignOffset(int alignment, int containerHeight, int elementHeight) {
        int yPos = 0;
        switch (alignment) {
            case 0:
                yPos = 0;
                break;
            case 1:
                yPos = (containerHeight - elementHeight) / 2;
                break;
            case 2:
                yPos = containerHeight - elementHeight;
                break;
            default:
                break;
        }
        return yPos;
    }

    protected final void pointerPressed(int x, int y) {
        if (this.mode > 0) {
            return;
        }
        if (screenState == 1) {
            // 关闭消息框
            screenState = 0;
            return;
        }

        if (screenState == 2) {
            // 联系人列表
            if (x > this.listAreaX && x < this.listAreaX + this.listAreaWidth / 2 && y > this.listAreaY + this.listAreaHeight && y < this.listAreaY + this.listAreaHeight + this.lineHeight) {
                this.showMessage(this.strings[23], 0);
                this.mode = 6;
                return;
            }
            if (x > this.listAreaX + this.listAreaWidth / 2 && x < this.listAreaX + this.listAreaWidth && y > this.listAreaY + this.listAreaHeight && y < this.listAreaY + this.listAreaHeight + this.lineHeight) {
                screenState = 0;
                return;
            }
            if (x > this.listAreaX && x < this.listAreaX + this.listAreaWidth && y > this.listAreaY - this.lineHeight && y < this.listAreaY + this.listAreaHeight) {
                // 点击列表区切换全屏
                this.fullMenu = !this.fullMenu;
                this.computeLayout();
                this.enterContactPicker();
            }
            return;
        }

        if (screenState == 10) {
            // 对话框
            if (x > this.listAreaX && x < this.listAreaX + this.listAreaWidth / 2 && y > this.listAreaY + this.listAreaHeight && y < this.listAreaY + this.listAreaHeight + this.lineHeight) {
                this.handleSoftKey("left");
                return;
            }
            if (x > this.listAreaX + this.listAreaWidth / 2 && x < this.listAreaX + this.listAreaWidth && y > this.listAreaY + this.listAreaHeight && y < this.listAreaY + this.listAreaHeight + this.lineHeight) {
                this.handleSoftKey("right");
                return;
            }
            if (x > this.listAreaX && x < this.listAreaX + this.listAreaWidth && y > this.listAreaY - this.lineHeight && y < this.listAreaY + this.listAreaHeight) {
                this.fullMenu = !this.fullMenu;
                this.computeLayout();
            }
            return;
        }

        // 底部状态栏左右两端
        if (x >= 0 && x <= this.fontPlain.stringWidth(this.strings[39]) && y >= this.screenHeight - this.lineHeight) {
            running = false;
            return;
        }
        if (x >= this.screenWidth - this.fontPlain.stringWidth(this.cpName) - 5 && x <= this.screenWidth && y >= this.screenHeight - this.lineHeight) {
            this.openUrl(this.cpUrl);
        }
    }

    // 执行对话框按钮的动作
    private void handleSoftKey(String key) {
        String actionType;
        String actionValue;
        if (key.equals("right")) {
            actionType = dialogSpec.get("R_Act").toString();
            actionValue = dialogSpec.get("R_Value").toString();
        } else {
            actionType = dialogSpec.get("L_Act").toString();
            actionValue = dialogSpec.get("L_Value").toString();
        }

        if (actionType.equals("doing")) {
            this.mode = Integer.parseInt(actionValue);
            screenState = 0;
            dialogItems = null;
            dialogSpec = null;
            return;
        }
        if (actionType.equals("cancel")) {
            screenState = 0;
            dialogItems = null;
            dialogSpec = null;
            return;
        }
        if (actionType.equals("jump_wap")) {
            this.openUrl(actionValue);
            dialogItems = null;
            dialogSpec = null;
            return;
        }
        if (actionType.equals("exit")) {
            screenState = 0;
            running = false;
        }
    }

    protected final void keyPressed(int keyCode) {
        if (this.mode > 0) {
            return;
        }
        if (screenState == 1) {
            screenState = 0;
            return;
        }

        if (screenState == 2) {
            // 联系人列表
            if (keyCode == this.keyLeft) {
                this.showMessage(this.strings[23], 0);
                this.mode = 6;
                return;
            }
            if (keyCode == this.keyRight) {
                this.contacts = null;
                screenState = 0;
                return;
            }
            if (keyCode == KEY_NUM0) {
                // 0键：全选/全不选
                for (int i = 0; i < this.contacts.size(); ++i) {
                    ((Hashtable) this.contacts.elementAt(i)).put("select", this.selectAllFlag);
                }
                if (this.selectAllFlag.equals("y")) {
                    this.selectAllFlag = "n";
                    return;
                }
                this.selectAllFlag = "y";
                return;
            }
            if (keyCode == KEY_POUND) {
                // #键切换全屏
                this.fullMenu = !this.fullMenu;
                this.computeLayout();
                this.enterContactPicker();
                return;
            }
            switch (this.getGameAction(keyCode)) {
                case UP:
                    --this.selectedRow;
                    if (this.selectedRow <= 0) {
                        this.selectedRow = 0;
                        return;
                    }
                    break;
                case LEFT:
                    if (this.pageIndex-- <= 0) {
                        this.pageIndex = 0;
                    }
                    this.selectedRow = 0;
                    listOffsetY = 0;
                    return;
                case RIGHT:
                    ++this.pageIndex;
                    if (this.pageIndex >= this.pageCount - 1) {
                        this.pageIndex = this.pageCount - 1;
                    }
                    this.selectedRow = 0;
                    listOffsetY = 0;
                    return;
                case DOWN:
                    ++this.selectedRow;
                    if (this.selectedRow >= this.rowsPerPage - 1) {
                        this.selectedRow = this.rowsPerPage - 1;
                    }
                    if (this.selectedRow + this.pageIndex * this.rowsPerPage > this.contacts.size() - 1) {
                        this.selectedRow = this.contacts.size() % this.rowsPerPage - 1;
                        return;
                    }
                    break;
                case FIRE: {
                    // 切换当前联系人的选中状态
                    int index = this.selectedRow + this.pageIndex * this.rowsPerPage;
                    String selected = ((Hashtable) this.contacts.elementAt(index)).get("select").toString();
                    if (selected.equals("y")) {
                        ((Hashtable) this.contacts.elementAt(index)).put("select", "n");
                        return;
                    }
                    ((Hashtable) this.contacts.elementAt(index)).put("select", "y");
                    break;
                }
                default:
                    break;
            }
            return;
        }

        if (screenState == 10) {
            // 对话框
            if (keyCode == this.keyLeft) {
                this.handleSoftKey("left");
                return;
            }
            if (keyCode == this.keyRight) {
                this.handleSoftKey("right");
                return;
            }
            if (keyCode == KEY_POUND) {
                this.fullMenu = !this.fullMenu;
                this.computeLayout();
            }
            switch (this.getGameAction(keyCode)) {
                case UP:
                    if (listOffsetY < 0) {
                        listOffsetY += this.lineHeight;
                        return;
                    }
                    break;
                case LEFT:
                    return;
                case RIGHT:
                    return;
                case DOWN:
                    if (listOffsetY + this.listHeight > this.listAreaHeight) {
                        listOffsetY -= this.lineHeight;
                        return;
                    }
                    break;
                case FIRE:
                    this.handleSoftKey("ok");
                    break;
                default:
                    break;
            }
            return;
        }

        if (keyCode == this.keyLeft) {
            running = false;
            return;
        }
        if (keyCode == this.keyRight) {
            this.openUrl(this.cpUrl);
            return;
        }
        this.marqueeX = 0;
        int gameAction;
        switch (gameAction = this.getGameAction(keyCode)) {
            case UP:
                this.navDirection = this.navUp;
                return;
            case LEFT:
            case RIGHT: {
                // 标题上左右键收起/展开标签页
                boolean isTitle = ((Object[]) this.focusItem[1])[5].toString().equals("TITLE");
                if (isTitle) {
                    int tab = Integer.parseInt(this.focusItem[4].toString());
                    boolean expanded = ((Boolean) ((Object[]) this.tabStates[tab])[2]).booleanValue();
                    if (expanded && gameAction == LEFT) {
                        this.navDirection = this.navFire;
                        return;
                    }
                    if (!expanded && gameAction == RIGHT) {
                        this.navDirection = this.navFire;
                    }
                    return;
                }
                if (gameAction == LEFT) {
                    this.navDirection = this.navUp;
                    return;
                }
                this.navDirection = this.navDown;
                break;
            }
            case DOWN:
                this.navDirection = this.navDown;
                return;
            case FIRE:
                this.navDirection = this.navFire;
                return;
            default:
                break;
        }
    }

    /**
     * 输入框的确认/取消命令
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == this.textBox) {
            if (command == this.cancelCommand) {
                this.pressedCommand = this.cancelCommand;
            } else {
                this.pressedCommand = this.okCommand;
                if (this.textBox.getTitle().equals("userName")) {
                    this.userName = this.textBox.getString();
                } else if (this.textBox.getTitle().equals("password")) {
                    this.password = this.textBox.getString();
                }
            }
            this.waitingInput = false;
        }
    }

    private static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return image;
    }

    private static void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void openUrl(String url) {
        this.showMessage(this.strings[37], 0);
        this.mode = 5;
        this.pendingUrl = url;
    }

    private void loadStoredCredentials() {
        try {
            String[] userInfo = ProfileLink.loadProfile(this.midlet, this.gameCode);
            this.userName = userInfo[0];
            this.password = userInfo[1];
            String loginMode = userInfo[4];
            if (loginMode != null && !loginMode.equals("") && loginMode.toLowerCase().equals("true")) {
                this.isHttps = true;
                return;
            }
            this.isHttps = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private TextBox createTextBox(String text, String title, int maxSize) {
        if (this.okCommand == null) {
            this.okCommand = new Command(this.strings[28], Command.OK, 0);
            this.cancelCommand = new Command(this.strings[32], Command.BACK, 1);
        }
        TextBox box = new TextBox(title, text, maxSize, TextField.ANY);
        box.addCommand(this.okCommand);
        box.addCommand(this.cancelCommand);
        box.setCommandListener(this);
        return box;
    }

    /**
     * 显示界面并等待用户输入，结束后恢复原来的界面
     */
    private void showFormAndWait(Displayable form) {
        Display currentDisplay = Display.getDisplay(this.midlet);
        Displayable previousScreen = currentDisplay.getCurrent();
        this.waitingInput = true;
        currentDisplay.setCurrent(form);
        while (this.waitingInput) {
            sleepMillis(60L);
        }
        currentDisplay.setCurrent(previousScreen);
    }

    public static void launch(MIDlet midlet, Displayable nextDisplayable, String gameCode, String gameName,
                              String rop, int screenWidth, int screenHeight, int keyLeft, int keyRight) {
        display = Display.getDisplay(midlet);
        PhoneBuddyCanvas.nextDisplayable = nextDisplayable;
        if (PhoneBuddyCanvas.instance == null) {
            PhoneBuddyCanvas.instance = new PhoneBuddyCanvas(midlet, gameCode, gameName, rop, screenWidth, screenHeight, keyLeft, keyRight);
        }
        PhoneBuddyCanvas canvas = PhoneBuddyCanvas.instance;
        running = true;
        new Thread(canvas).start();
        if (canvas.pollKey == null || canvas.pollKey.equals("")) {
            canvas.loadStoredCredentials();
        }
        display.setCurrent(PhoneBuddyCanvas.instance);
        while (running && keepRunning) {
            if (PhoneBuddyCanvas.instance != null) {
                // 联网操作超过90秒视为超时
                if (instance.mode != 1 && instance.mode != 2 && instance.mode != 7
                        && instance.mode != 9 && instance.mode != 10 && !busy) {
                    instance.lastTouch = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - instance.lastTouch > 90000L) {
                    instance.mode = 0;
                    busy = false;
                    instance.showMessage(instance.strings[44], 1);
                }
                // 等待时转动消息末尾的指示符
                String[] lines = instance.messageLines;
                if (lines != null && instance.mode > 0) {
                    if (instance.spinnerChars.equals(" /")) {
                        lines[lines.length - 1] = ProfileLink.replace(lines[lines.length - 1], instance.spinnerChars, " \\");
                        instance.spinnerChars = " \\";
                    } else {
                        lines[lines.length - 1] = ProfileLink.replace(lines[lines.length - 1], instance.spinnerChars, " /");
                        instance.spinnerChars = " /";
                    }
                    instance.repaint();
                    instance.serviceRepaints();
                }
            }
            sleepMillis(100L);
        }
    }

    private static void closeStore(RecordStore recordStore) {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreNotOpenException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 读写记录1：value为null时读取，否则写入
     */
    private static byte[] readWriteRecord(int recordType, byte[] value, String storeName) throws RecordStoreException {
        byte[] result = null;
        RecordStore recordStore = RecordStore.openRecordStore(storeName, false);
        if (value == null) {
            result = new byte[recordStore.getRecordSize(1)];
            recordStore.getRecord(1, result, 0);
        } else {
            recordStore.setRecord(1, value, 0, value.length);
        }
        closeStore(recordStore);
        return result;
    }

    /**
     * 按最大宽度折行
     *
     * @param text 文本内容
     * @param font 使用字体
     * @param maxWidth 允许的最大宽度
     * @return 字符串数组
     */
    private static String[] wrapText(String text, Font font, int maxWidth) {
        if (text == null || font == null) {
            return new String[]{"BUG split: " + text};
        }

        StringBuffer strbuff = new StringBuffer(text);
        char[] cs = text.toCharArray();
        int lineWidth = 0;
        int lineCount = 0;
        int delta = 0;

        for (int i = 0, len = cs.length; i < len; ++i) {
            if (cs[i] == '\n') {
                ++lineCount;
                lineWidth = 0;
                continue;
            }
            lineWidth += font.charWidth(cs[i]);
            if (lineWidth > maxWidth) {
                // 超过最大宽度，在当前字符之前插入换行符
                strbuff.insert(i + delta, '\n');
                ++lineCount;
                ++delta;
                lineWidth = font.charWidth(cs[i]);
            }
        }

        ++lineCount;
        strbuff.append('\n');

        return splitLines(strbuff.toString(), '\n', lineCount);
    }

    /**
     * 按换行符分割文本
     *
     * @param text 输入文本
     * @param separator 行分隔符
     * @param numLines 行数，不大于0时自动计算
     * @return 文本行数组
     */
    private static String[] splitLines(String text, char separator, int numLines) {
        String[] lines;
        if (numLines <= 0) {
            numLines = 1;
            int pos = -1;
            while ((pos = text.indexOf('\n', pos + 1)) >= 0) {
                ++numLines;
            }
            if (numLines < 0) {
                return new String[]{text};
            }
        }
        lines = new String[numLines];
        for (int i = 0; i < numLines; ++i) {
            int idx = text.indexOf('\n');
            if (idx == -1) {
                lines[i] = text;
            } else {
                lines[i] = text.substring(0, idx);
                text = text.substring(idx + 1);
            }
        }
        return lines;
    }

    // 从资源文件读取语言代码、界面字符串、标签页标题和默认新游戏信息
    private void loadResources() {
        DataInputStream resourceIn = new DataInputStream(getClass().getResourceAsStream("/lakoo.cn"));
        try {
            localeCode = resourceIn.readUTF();
            int sectionCount = resourceIn.readInt();
            for (int i = 0; i < sectionCount; ++i) {
                int count;
                switch (i) {
                    case 0:  // 界面字符串
                        count = resourceIn.readInt();
                        strings = new String[count];
                        for (int j = 0; j < count; ++j) {
                            strings[j] = resourceIn.readUTF();
                        }
                        break;
                    case 1:  // 标签页标题
                        count = resourceIn.readInt();
                        tabTitles = new String[count];
                        for (int j = 0; j < count; ++j) {
                            tabTitles[j] = resourceIn.readUTF();
                        }
                        break;
                    case 2:  // 默认新游戏信息
                        count = resourceIn.readInt();
                        newGameInfo = new String[count];
                        for (int j = 0; j < count; ++j) {
                            newGameInfo[j] = resourceIn.readUTF();
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
