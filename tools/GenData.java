// Writes every game resource into src/main/resources (text, tables, placeholder art, animations, maps, music).
// Run from the repository root:  java tools/GenData.java
// Formats: t.dat/tips.dat/help.dat are UTF-8 lines; *.pak = app.asset.ResourcePack; *.dat tables = app.game.GameData
// readers; /ani/*.ani + /img/*.png = app.anim.ImageCache; /map/*.m2 = app.menu.TileMap + app.script.BattleStep.parse.
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class GenData {

	static final File OUT = new File("src/main/resources");

	interface Body { void write(DataOutputStream o) throws IOException; }

	interface Draw { void draw(Graphics2D g); }

	public static void main(String[] args) throws IOException {
		// Set before any AWT class is used, so images are drawn without needing a display.
		System.setProperty("java.awt.headless", "true");
		text();
		tables();
		art();
		anims();
		maps();
		music();
		// Runs last and writes outside OUT; see chapterTwoSave.
		chapterTwoSave();
	}

	// ---------------------------------------------------------------- text

	/** UI strings of /t.dat, one per line; the index is the line number the code reads (GameData.texts). */
	static final String[] T = {
		"装备", "确定", "取消", "什么也没有", "是", "否", "返回", "奇术", "物品", "状态", // 0
		"关于", "系统", "存档", "读档", "设置", "帮助", "攻击", "绝技", "逃跑", "等级", // 10
		"生命", "法力", "体力", "攻击力", "防御力", "法宝", "速度", "成功逃跑了!", "力量", "智力", // 20
		"耐力", "获得", "金钱", "售价", "战斗", "经验值", "胜利", "级", "使用", "获得", // 30
		"个", "升到了", "结果", "购买", "出售", "丢弃", "目标", "全体", "单体", "敌人", // 40
		"我方", "金", "数量", "背包已满", "金钱不足", "无法使用", "没有可用的物品", "开", "关", "是否保存游戏?", // 50
		"防御", "被封印,无法使用绝技!", "怒气未满!", "逃跑失败!", "无法逃跑!", "学会了", "存档成功", "全军覆没……", // 60
		"胜败乃兵家常事,大侠请重新来过。", "轩辕剑 天之痕 第三章", // 68
		"音乐", "被封印,无法使用奇术!", "火", "水", "雷", "风", "土", "捕捉", "成功!", "失败!", // 70
		"任务", "暂无任务", "召唤", "消耗", "回复", "武器", "防具", "饰品", "鞋子", "头盔", // 80
	};

	// ---------------------------------------------------------------- tables (c.dat, lmagic.dat, i.dat, item15.dat, monster.dat)

	/** Field layout after the common header (short id, UTF name, UTF desc, byte side, short price), by type code. */
	static String layout(int type) {
		switch (type) {
			case 1: return "sbsbsbsbsssssss"; // status, scope, HP, HP%, MP, MP%, SP, SP%, +maxHP, +maxMP, +maxSP, +STR, +INT, +SPD, +STA
			case 5: return "bsbbbbbbsb"; // scope, damage, level, -, -, atk%, def%, spd%, status, turns
			case 12: return "bbbbbbbssbbsbsssss"; // level, scope, flags, atk%, def%, spd%, element bits, damage, status, turns,
				// status chance, HP, HP%, MP, SP, effect set r<n>, MP cost, SP cost
			case 14: return "bbsssb"; // scope, -, damage, hero animation, -, -
			case 15: return "";
			default: return "sssssssssss"; // equipment / summon: +maxHP, +maxMP, +maxSP, STR, STA, INT, SPD, attack, defence; SP cost, summon id
		}
	}

	static byte[] item(int type, int id, String name, String desc, int side, int price, int... fields) throws IOException {
		String layout = layout(type);
		// The check catches a row with too few or too many fields for its type before any bytes
		// are built.
		if (layout.length() != fields.length) throw new IllegalArgumentException("item " + id);
		return bytes(o -> {
			o.writeByte(type);
			o.writeShort(id);
			o.writeUTF(name);
			o.writeUTF(desc);
			o.writeByte(side);
			o.writeShort(price);
			for (int i = 0; i < fields.length; i++) {
				// writeByte keeps only the low 8 bits and writeShort the low 16, so a 'b' field
				// must stay within -128..255 and an 's' field within -32768..65535.
				if (layout.charAt(i) == 'b') o.writeByte(fields[i]);
				else o.writeShort(fields[i]);
			}
		});
	}

	static final String[] HEROES = {"陈靖仇", "于小雪", "拓跋玉儿", "宇文拓"};
	/**
	 * Each row holds 17 values: nine stats, the start level, then the per-level gains of the first
	 * seven stats, read at 10 + i.
	 */
	static final int[][] BASE = { // max HP, MP, SP, STR, STA, INT, SPD, attack, defence, start level, gains per level of the first seven
		{180, 40, 100, 12, 10, 8, 10, 10, 5, 1, 25, 6, 8, 2, 2, 1, 1},
		{140, 80, 80, 8, 8, 14, 12, 6, 4, 1, 18, 10, 6, 1, 1, 3, 2},
		{160, 50, 100, 11, 9, 9, 14, 9, 5, 1, 22, 7, 8, 2, 1, 1, 2},
		{220, 60, 120, 15, 12, 10, 12, 14, 8, 3, 28, 6, 9, 3, 2, 1, 1}};
	static final int[][] UNLOCK = {{110, 0}, {}, {110, 100}, {}}; // (skill id, kills or artifact EXP needed) pairs

	/** One hero record of /c.dat (app.game.Unit.load), also the head of a saved hero. */
	static void hero(DataOutputStream o, int h) throws IOException {
		o.writeShort(h);
		o.writeUTF(HEROES[h]);
		o.writeUTF("r" + h);
		o.writeBoolean(h == 0);
		o.writeByte(h);
		// Element h gets 70, element (h + 1) % 5 gets 130 and the rest 100. For h = 0 that is 70,
		// 130, 100, 100, 100. The two indices never coincide, so the order of the tests does not
		// matter.
		for (int e = 0; e < 5; e++) o.writeShort(e == (h + 1) % 5 ? 130 : e == h ? 70 : 100);
		for (int v : BASE[h]) o.writeShort(v);
		// Pairs are written as a count byte, so each UNLOCK row must have even length.
		o.writeByte(UNLOCK[h].length / 2);
		for (int v : UNLOCK[h]) o.writeShort(v);
	}

	static void tables() throws IOException {
		put("/c.dat", bytes(o -> {
			o.writeByte(4);
			// The 4 is followed by 4 * 7 = 28 shorts, all -1 here.
			for (int i = 0; i < 4 * 7; i++) o.writeShort(-1); // equipment: inventory index per slot, -1 = empty
			for (int h = 0; h < 4; h++) hero(o, h);
		}));
		int[][] magic = {{100, 0, 104, 0, 102}, {103, 101, 0, 104}, {102, 0, 103}, {101, 102}}; // skill learned at level 1, 2, ...
		put("/lmagic.dat", bytes(o -> {
			o.writeByte(magic.length);
			for (int[] row : magic) { o.writeByte(row.length); for (int v : row) o.writeShort(v); }
		}));
		byte[][] skills = {
			item(12, 100, "火球术", "", 1, 0, 1, 1, 0, 100, 100, 100, 8, 60, 0, 0, 0, 0, 0, 0, 0, 100, -8, 0),
			item(12, 101, "冰刃诀", "", 1, 0, 2, 0, 0, 100, 100, 100, 4, 40, 0, 0, 0, 0, 0, 0, 0, 101, -15, 0),
			item(12, 102, "雷霆术", "", 1, 0, 3, 1, 0, 100, 100, 100, 1, 90, 0, 0, 0, 0, 0, 0, 0, 102, -20, 0),
			item(12, 103, "回春术", "", 0, 0, 1, 1, 1, 100, 100, 100, 0, 0, 0, 0, 0, 120, 0, 0, 0, 576, -10, 0),
			item(12, 104, "护体诀", "提升防御三回合。", 0, 0, 2, 1, 1, 100, 150, 100, 0, 0, 0, 3, 0, 0, 0, 0, 0, 103, -8, 0),
			item(12, 106, "封印咒", "封住对手的奇术与绝技。", 1, 0, 3, 1, 0, 100, 100, 100, 0, 0, 512, 2, 60, 0, 0, 0, 0, 103, -10, 0),
			item(12, 110, "炼妖壶·炎", "", 1, 0, 1, 0, 0, 100, 100, 100, 8, 80, 0, 0, 0, 0, 0, 0, 0, 100, 0, -20),
			item(14, 594, "破军剑诀", "", 1, 0, 1, 0, 150, 19, 0, 0),
			item(14, 599, "冰心诀", "", 1, 0, 0, 0, 90, 20, 0, 0),
			item(14, 603, "狼牙乱舞", "", 1, 0, 1, 0, 160, 22, 0, 0),
			item(14, 607, "天诛", "", 1, 0, 0, 0, 120, 19, 0, 0)};
		// item15.dat has only a short count with records back to back and no offset table, unlike
		// i.dat and monster.dat.
		put("/item15.dat", bytes(o -> { o.writeShort(skills.length); for (byte[] r : skills) o.write(r); }));
		// item status: 2 poison, 4 stun, 16 blind, 512 seal; a negative status cures those bits, -32767 also revives
		Object[] items = {
			4, item(1, 4, "止血草", "恢复单人生命60点。", 0, 20, 0, 1, 60, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
			5, item(1, 5, "金创药", "恢复单人生命150点。", 0, 60, 0, 1, 150, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
			9, item(1, 9, "还魂丹", "复活并恢复生命120点。", 0, 200, -32767, 1, 120, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
			10, item(1, 10, "清心丹", "恢复单人法力40点。", 0, 40, 0, 1, 0, 0, 40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
			13, item(1, 13, "回气丹", "恢复单人体力40点。", 0, 40, 0, 1, 0, 0, 0, 0, 40, 0, 0, 0, 0, 0, 0, 0, 0),
			14, item(1, 14, "大还丹", "恢复全体生命五成。", 0, 300, 0, 0, 0, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
			15, item(1, 15, "清神散", "解除异常状态。", 0, 50, -2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
			16, item(1, 16, "力量果", "永久提升力量2点。", 0, 500, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0),
			19, item(1, 19, "仙灵露", "恢复生命300点、法力100点。", 0, 400, 0, 1, 300, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
			36, item(1, 36, "天香续命露", "全体生命完全恢复。", 0, 800, 0, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
			20, item(5, 20, "霹雳弹", "对敌方全体造成80点伤害。", 1, 120, 0, 80, 1, 0, 0, 100, 100, 100, 0, 0),
			21, item(5, 21, "飞镖", "对单个敌人造成50点伤害。", 1, 50, 1, 50, 1, 0, 0, 100, 100, 100, 0, 0),
			40, item(15, 40, "村长的信", "交给守卫的信。", 0, 0),
			1001, item(15, 1001, "元宝", "用于兑换高级装备。", 0, 0),
			50, item(4, 50, "青铜剑", "攻击+10", 0, 100, 0, 0, 0, 0, 0, 0, 0, 10, 0, 0, 0),
			51, item(4, 51, "柳叶刀", "攻击+18", 0, 250, 0, 0, 0, 0, 0, 0, 0, 18, 0, 0, 0),
			60, item(6, 60, "布头巾", "防御+3", 0, 60, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0),
			70, item(7, 70, "布衣", "防御+6 生命+20", 0, 80, 20, 0, 0, 0, 0, 0, 0, 0, 6, 0, 0),
			80, item(8, 80, "皮护腕", "防御+2 力量+1", 0, 70, 0, 0, 0, 1, 0, 0, 0, 0, 2, 0, 0),
			90, item(9, 90, "草鞋", "速度+3", 0, 50, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0),
			95, item(10, 95, "护身符", "法力+20 智力+2", 0, 150, 0, 20, 0, 0, 0, 2, 0, 0, 0, 0, 0),
			1023, item(11, 1023, "炼妖壶", "上古法宝,智力+5", 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0),
			1024, item(11, 1024, "神农鼎", "上古法宝,生命+50", 0, 900, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
			153, item(15, 153, "青龙玉", "第二章得到的信物。", 0, 0),
			158, item(15, 158, "白虎玉", "第二章得到的信物。", 0, 0),
			176, item(15, 176, "朱雀玉", "第二章得到的信物。", 0, 0),
			1010, item(11, 1010, "昆仑镜", "上古法宝,智力+3", 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0),
			1011, item(11, 1011, "崆峒印", "上古法宝,防御+5", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0),
			1012, item(11, 1012, "伏羲琴", "上古法宝,法力+30", 0, 0, 0, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0),
			1013, item(11, 1013, "女娲石", "上古法宝,生命+40", 0, 0, 40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
			1014, item(11, 1014, "昊天塔", "上古法宝,攻击+8", 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0),
			1015, item(11, 1015, "东皇钟", "上古法宝,体力+30", 0, 0, 0, 0, 30, 0, 0, 0, 0, 0, 0, 0, 0),
			1016, item(11, 1016, "盘古斧", "上古法宝,力量+5", 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0),
			1100, item(16, 1100, "狐妖符", "召唤狐妖助战,消耗体力20。", 0, 300, 0, 0, 0, 0, 0, 0, 0, 0, 0, 20, 1100)};
		// i.dat takes an int count, monster.dat a short one.
		put("/i.dat", index(true, items));
		Object[] monsters = { // level, EXP, max HP, MP, SP, STR, STA, INT, SPD, attack, defence, element, 5 affinities, gold, drop, drop %, skills
			1, monster(1, "树精", "m_slime", new int[] {1, 20, 60, 20, 0, 8, 5, 5, 8, 10, 5}, 1, 15, 4, 50),
			2, monster(2, "妖狼", "m_wolf", new int[] {3, 35, 90, 0, 0, 12, 6, 3, 14, 12, 6}, 0, 25, 10, 30),
			3, monster(3, "守卫长", "m_boss", new int[] {5, 120, 190, 60, 0, 12, 6, 10, 10, 12, 4}, 3, 100, 51, 100, 100, 1, 106, 1, 103, 1),
			-1100, monster(-1100, "狐妖", "m_fox", new int[] {2, 30, 70, 30, 0, 9, 6, 10, 12, 10, 5}, 3, 20, 0, 0, 100, 2)};
		put("/monster.dat", index(false, monsters));
	}

	static byte[] monster(int id, String name, String set, int[] stats, int element, int gold, int drop, int chance, int... skillUses) throws IOException {
		return bytes(o -> {
			o.writeShort(id);
			o.writeUTF(name);
			o.writeUTF(set);
			for (int v : stats) o.writeShort(v);
			o.writeByte(element);
			// The monster's own element gets 50 and the rest 100; an element outside 0..4 gives
			// all 100.
			for (int e = 0; e < 5; e++) o.writeShort(e == element ? 50 : 100);
			o.writeShort(gold);
			o.writeShort(drop);
			o.writeByte(chance);
			o.writeByte(skillUses.length / 2);
			// skillUses must have even length: an odd one makes the last skillUses[i + 1] throw.
			for (int i = 0; i < skillUses.length; i += 2) { o.writeShort(skillUses[i]); o.writeByte(skillUses[i + 1]); }
		});
	}

	/** Index file: count (int for i.dat, short for monster.dat), (short id, int offset) pairs, int size, records. */
	static byte[] index(boolean intCount, Object[] idRec) throws IOException {
		return bytes(o -> {
			int n = idRec.length / 2, off = 0;
			if (intCount) o.writeInt(n);
			else o.writeShort(n);
			// Offsets are computed here before any record is written. They stay right only because
			// this loop and the one below both walk idRec in array order. Offsets count from the
			// start of the record block: the first is 0, the second is the length of the first
			// record. Ids are neither sorted nor checked for duplicates.
			for (int i = 0; i < n; i++) { o.writeShort((Integer) idRec[2 * i]); o.writeInt(off); off += ((byte[]) idRec[2 * i + 1]).length; }
			// After the loop off is the end of the last record, so this int is the total size of
			// the record block.
			o.writeInt(off);
			for (int i = 1; i < idRec.length; i += 2) o.write((byte[]) idRec[i]);
		});
	}

	static void text() throws IOException {
		// /t.dat is read by line number, so new strings go at the end of T only, and no string may
		// contain a newline.
		lines("/t.dat", T);
		lines("/tips.dat",
			"按5键与人物交谈或调查物品。",
			"在存档点可以保存游戏进度。",
			"战斗中怒气满时可以使用绝技。",
			"宝箱里常有意想不到的宝物。",
			"商人处可以购买回复药品与装备。",
			"按9键可以查看当前的任务。");
		// /lakoo.cn (sns.PhoneBuddyCanvas.loadResources): UTF locale; int sections; each int n + n UTF (UI strings, tab titles, default recommendation)
		String[][] sns = {{
			"用户名:", "密码:", "[注册新用户]", "暂无数据", "星", "[下载]", "评分:", "人评分", "评分成功!", "[上传电话簿]",
			"", "[显示]", "[隐藏]", "登录失败,用户名或密码错误!", "请先输入用户名!", "请先输入密码!", "请先登录!", "",
			"正在连接", "电话簿中有", "位好友已注册,没有可邀请的联系人。", "电话簿中没有联系人!", "读取电话簿失败!", "正在发送短信...",
			"提示", "连接失败", "读取留言失败!", "数据错误", "确定", "",
			"继续", "访问", "返回", "退出", "正在提交评分", "正在读取电话簿", "请稍候...", "正在打开网页...",
			"第${page}/${pageCount}页 0键全选 #键全屏", "关闭",
			"正在导入电话簿", "邀请", "没有发出短信!", "", "连接超时,请稍后再试!", "[刷新]", "[重新加载]", "正在提交",
			"此功能需要连接网络,可能产生流量费用,是否继续?", "[发表留言]",
			"暂无回复", "回复", "留言详情", "内容不能为空!", "回复内容", "匿名", "(联网)"},
			{"登录", "游戏评分", "留言板", "好友", "推荐游戏", "玩过的游戏", "热门游戏", "游戏动态", "新游推荐"},
			{"0", "仙剑奇缘", "http://gamesite.example/g1001", "一款新的角色扮演游戏,快来下载吧!"}};
		put("/lakoo.cn", bytes(o -> {
			o.writeUTF("cn");
			o.writeInt(sns.length);
			for (String[] s : sns) { o.writeInt(s.length); for (String v : s) o.writeUTF(v); }
		}));
		lines("/help.dat",
			"【操作】",
			"方向键或2/4/6/8键:移动",
			"5键或确定键:交谈、调查、确认",
			"左软键:打开菜单  右软键:返回",
			"9键:查看任务",
			"【战斗】",
			"攻击、奇术、物品、绝技、防御、法宝、逃跑。",
			"怒气满时可以使用绝技,法宝可以召唤或捕捉妖怪。",
			"【存档】",
			"在存档点或系统菜单中保存进度。");
	}

	// ---------------------------------------------------------------- art (packs and plain images)

	static void art() throws IOException {
		pak("/ic.pak",
			"border.png", png(8, 8, g -> { cell(g, 0, 0, 8, 8, 0xD0B464, null); g.setColor(new Color(0x523010)); g.fillRect(2, 2, 3, 3); }),
			"num1.png", strip(6, 9, 0xFFFFFF, false, DIGITS),
			"num2.png", strip(6, 9, 0xFFE060, false, DIGITS),
			"nm.png", box(40, 14, 0x6B4A2A, "NAME"),
			"nl.png", box(16, 14, 0x6B4A2A, ""),
			"sign.png", strip(12, 12, 0x3C6EA8, true, "!", "?", "+", "*", "#"),
			"st.png", box(16, 16, 0x8040A0, "S"),
			"slash.png", strip(6, 9, 0xFFFFFF, false, "/"),
			"text.png", png(22, 40, g -> { label(g, "HP", 0, 0, 22, 12, Color.RED); label(g, "MP", 0, 13, 22, 12, Color.CYAN); label(g, "SP", 0, 26, 22, 12, Color.YELLOW); }),
			"money.png", box(24, 12, 0xB08020, "$"),
			"numg.png", strip(8, 11, 0x40FF40, false, DIGITS),
			"numr.png", strip(8, 11, 0xFF4040, false, DIGITS),
			"o.png", box(24, 14, 0x2E7D32, "OK"),
			"r.png", box(24, 14, 0x8E2424, "BK"),
			"me.png", box(24, 14, 0x1E4E8C, "MENU"),
			"ta.png", png(10, 16, g -> { g.setColor(Color.YELLOW); g.fillPolygon(new int[] {9, 0, 9}, new int[] {0, 8, 15}, 3); }),
			"atk.png", box(28, 12, 0x9C3030, "ATK"),
			"def.png", box(28, 12, 0x30609C, "DEF"),
			"sta.png", box(28, 12, 0x307C40, "STA"),
			"spd.png", box(28, 12, 0x7C7C30, "SPD"),
			"str.png", box(28, 12, 0x8C4C20, "STR"),
			"int.png", box(28, 12, 0x5C3C8C, "INT"),
			"phase.png", box(30, 12, 0x505050, "RANK"),
			"ph0.png", box(12, 12, 0x808080, "E"),
			"ph1.png", box(12, 12, 0x40A040, "D"),
			"ph2.png", box(12, 12, 0x4060C0, "C"),
			"ph3.png", box(12, 12, 0xA040C0, "B"),
			"ph4.png", box(12, 12, 0xE0A020, "A"),
			"pointer.png", png(12, 10, g -> { g.setColor(Color.YELLOW); g.fillPolygon(new int[] {0, 11, 6}, new int[] {0, 0, 9}, 3); }));
		put("/in.png", box(24, 14, 0x5A5A5A, "IN"));
		put("/live_top.png", png(150, 26, g -> { g.setColor(Color.WHITE); g.fillRect(0, 0, 150, 26); }));
		put("/bg.png", png(240, 320, g -> { cell(g, 0, 0, 240, 320, 0x2A1E12, null); g.setColor(new Color(0x3A2A1A)); for (int y = 8; y < 320; y += 16) g.drawLine(0, y, 239, y); }));
		put("/tt.png", strip(36, 36, 0x7A4A1A, true, "NEW", "LOAD", "MORE", "SNS", "SET", "HELP", "INFO", "EXIT"));
		pak("/mm.pak",
			"title.png", png(240, 320, g -> { g.setPaint(new java.awt.GradientPaint(0, 0, new Color(0x101848), 0, 320, new Color(0x806040))); g.fillRect(0, 0, 240, 320);
				g.setFont(new Font(Font.SERIF, Font.BOLD, 17)); label(g, "XUANYUAN SWORD", 0, 60, 240, 40, Color.ORANGE); g.setFont(new Font(Font.SERIF, Font.BOLD, 14)); label(g, "III - Chapter 3", 0, 95, 240, 30, Color.WHITE); }),
			"tp.png", png(44, 44, g -> { g.setColor(Color.YELLOW); g.setStroke(new BasicStroke(3)); g.drawOval(2, 2, 39, 39); }),
			"m.png", png(60, 24, g -> { cell(g, 0, 0, 60, 24, 0x4A6A2A, null); g.setColor(new Color(0x2A4A1A)); g.fillOval(8, 4, 14, 10); g.fillOval(36, 10, 16, 8); }));
		pak("/c.pak",
			"mmbg.png", png(240, 30, g -> cell(g, 0, 0, 240, 30, 0x3A2814, null)),
			"mmtext.png", strip(30, 14, 0xFFF0C0, false, "MAG", "ITEM", "EQP", "STAT", "QUEST", "SYS"),
			"mmp.png", png(36, 22, g -> { g.setColor(new Color(0xC08020)); g.fillRoundRect(0, 0, 36, 22, 8, 8); }),
			"mm2.png", box(20, 12, 0xC0A040, "*"));
		pak("/b.pak",
			"0_t.png", png(240, 120, g -> { g.setPaint(new java.awt.GradientPaint(0, 0, new Color(0x3060A0), 0, 120, new Color(0x90B0D0))); g.fillRect(0, 0, 240, 120); }),
			"0_b.png", png(240, 130, g -> cell(g, 0, 0, 240, 130, 0x5A7A3A, null)),
			"1_t.png", png(240, 120, g -> { g.setPaint(new java.awt.GradientPaint(0, 0, new Color(0x201030), 0, 120, new Color(0x604060))); g.fillRect(0, 0, 240, 120); }),
			"1_b.png", png(240, 130, g -> cell(g, 0, 0, 240, 130, 0x4A3A2A, null)),
			"bg.png", png(80, 70, g -> cell(g, 0, 0, 80, 70, 0x2A2040, null)),
			"status.png", strip(10, 10, 0x8040A0, true, "P", "S", "C", "F", "B", "Z", "W", "A", "D", "Q", "R", "M", "X"),
			"a.png", box(16, 16, 0xB03030, "A"),
			"d.png", box(16, 16, 0x3050B0, "D"),
			"s.png", box(16, 16, 0x30A050, "S"),
			"up.png", png(8, 8, g -> { g.setColor(Color.GREEN); g.fillPolygon(new int[] {0, 7, 4}, new int[] {7, 7, 0}, 3); }),
			"down.png", png(8, 8, g -> { g.setColor(Color.RED); g.fillPolygon(new int[] {0, 7, 4}, new int[] {0, 0, 7}, 3); }),
			"miss.png", strip(30, 12, 0xFFFFFF, false, "MISS"),
			"statusBorder.png", png(16, 16, g -> { g.setColor(Color.WHITE); g.fillOval(0, 0, 15, 13); g.fillPolygon(new int[] {4, 8, 2}, new int[] {12, 12, 15}, 3); }),
			"angry.png", box(20, 12, 0xE03000, "!!"));
	}

	// ---------------------------------------------------------------- animations (/ani/<set>.ani, sheets /img/s_<set>.png)

	static final int[] HERO_RGB = {0x2060C0, 0xE0E0F0, 0x40A040, 0x802020};

	/** One single-part frame cut from cell (col,row) of a grid of w x h cells, anchored at the cell's bottom centre. */
	static int[] c(int dur, int hit, int col, int row, int w, int h) {
		// For a 16x24 cell at column 1, row 2 this gives source x 16, y 48 and anchor (-8, -24),
		// which puts the bottom centre on the sprite's position.
		return new int[] {dur, hit, col * w, row * h, w, h, -w / 2, -h};
	}

	static void ani(String name, int[][][] anims) throws IOException {
		put("/ani/" + name + ".ani", bytes(o -> {
			o.writeByte(1);
			// This name must match the file sheet() writes, /img/s_ plus the set.
			o.writeUTF("s_" + name);
			o.writeByte(anims.length);
			for (int[][] anim : anims) {
				o.writeByte(anim.length);
				for (int[] frame : anim) {
					// Duration and hit flag are bytes, so values above 255 wrap; a frame array
					// needs at least eight ints.
					o.writeByte(frame[0]);
					o.writeByte(frame[1]);
					o.writeByte(1);
					o.writeByte(0);
					for (int k = 2; k < 6; k++) o.writeShort(frame[k]);
					o.writeByte(0);
					o.writeShort(frame[6]);
					o.writeShort(frame[7]);
				}
			}
		}));
	}

	static void sheet(String set, int w, int h, Draw d) throws IOException {
		put("/img/s_" + set + ".png", png(w, h, d));
	}

	/** Map walker: 16x24 cells, rows = direction (right, left, down, up), 2 steps. Anims 0..3 walk, 4..7 stand. */
	static void walker(String name, int rgb) throws IOException {
		sheet(name, 32, 96, g -> {
			for (int d = 0; d < 4; d++) for (int k = 0; k < 2; k++) {
				int x = k * 16, y = d * 24;
				g.setColor(new Color(rgb));
				g.fillRect(x + 3, y + 9, 10, 11);
				g.setColor(new Color(rgb).darker());
				g.fillRect(x + 4, y + 20 - k, 3, 4);
				g.fillRect(x + 9, y + 19 + k, 3, 4);
				g.setColor(new Color(d == 3 ? 0x302010 : 0xF0C090));
				g.fillOval(x + 4, y + 1, 8, 8);
				g.setColor(Color.BLACK);
				// The right eye is drawn only facing right or down, the left only facing left or
				// down, and the up row shows no eyes because its head is hair-coloured.
				if (d != 1 && d != 3) g.fillRect(x + (d == 0 ? 10 : 9), y + 4, 1, 2);
				if (d != 0 && d != 3) g.fillRect(x + (d == 1 ? 5 : 6), y + 4, 1, 2);
			}
		});
		int[][][] anims = new int[8][][];
		for (int d = 0; d < 4; d++) {
			anims[d] = new int[][] {c(4, 0, 0, d, 16, 24), c(4, 0, 1, d, 16, 24)};
			// Stand anims reuse the first step of the same direction row.
			anims[d + 4] = new int[][] {c(10, 0, 0, d, 16, 24)};
		}
		ani(name, anims);
	}

	/** Still or blinking map object (sign, save crystal): anims 0..7 all the same two-frame loop. */
	static void prop(String name, int rgb, String text) throws IOException {
		// The second frame is brighter, 1 px lower and 1 px shorter, which gives the blink.
		sheet(name, 32, 24, g -> { for (int k = 0; k < 2; k++) cell(g, k * 16 + 1, 4 + k, 14, 20 - k, k == 0 ? rgb : new Color(rgb).brighter().getRGB(), text); });
		int[][][] anims = new int[8][][];
		for (int i = 0; i < 8; i++) anims[i] = new int[][] {c(8, 0, 0, 0, 16, 24), c(8, 0, 1, 0, 16, 24)};
		ani(name, anims);
	}

	/** Chest: 16x16 cells closed, half, open. Anim 1 = open (shown after opening), 2 = opening, others closed. */
	static void chest() throws IOException {
		sheet("chest", 48, 16, g -> {
			for (int k = 0; k < 3; k++) {
				cell(g, k * 16 + 1, 6, 14, 10, 0x8A5A20, null);
				g.setColor(new Color(0xC09030));
				g.fillRect(k * 16 + 1, 6 - k * 3, 14, 4);
				if (k == 2) { g.setColor(Color.YELLOW); g.fillRect(k * 16 + 5, 8, 6, 3); }
			}
		});
		int[][][] anims = new int[8][][];
		for (int i = 0; i < 8; i++) anims[i] = new int[][] {c(10, 0, 0, 0, 16, 16)};
		// Anim 1 is replaced after the loop; moving this above the loop would lose it.
		anims[1] = new int[][] {c(10, 0, 2, 0, 16, 16)};
		anims[2] = new int[][] {c(4, 0, 0, 0, 16, 16), c(4, 0, 1, 0, 16, 16), c(6, 0, 2, 0, 16, 16)};
		ani("chest", anims);
	}

	/** Hero battle set r<id>_1: 32x48 cells (stand, breathe, strike, hit, down, cast, defend, victory, weak), facing left. */
	static void battler(int id, int rgb) throws IOException {
		String name = "r" + id + "_1";
		sheet(name, 9 * 32, 48, g -> {
			for (int p = 0; p < 9; p++) {
				// Pose 1 sits 1 px lower and pose 8 sits 8 px lower.
				int x = p * 32, dy = p == 1 ? 1 : p == 8 ? 8 : 0;
				Color body = p == 3 ? Color.RED : new Color(rgb);
				// Pose 4 is drawn lying down, and continue skips the standing body.
				if (p == 4) { g.setColor(body); g.fillRect(x + 2, 38, 26, 9); g.setColor(new Color(0xF0C090)); g.fillOval(x + 22, 36, 10, 10); continue; }
				g.setColor(body);
				g.fillRect(x + 10, 16 + dy, 12, 22 - dy);
				g.fillRect(x + 11, 38, 4, 10);
				g.fillRect(x + 17, 38, 4, 10);
				g.setColor(new Color(0xF0C090));
				g.fillOval(x + 11, 4 + dy, 10, 12);
				g.setColor(Color.BLACK);
				g.fillRect(x + 13, 9 + dy, 2, 2);
				g.setColor(Color.LIGHT_GRAY);
				g.setStroke(new BasicStroke(2));
				if (p == 2) g.drawLine(x + 10, 24, x, 18);
				else if (p == 7) g.drawLine(x + 22, 20, x + 26, 2);
				else if (p != 5 && p != 6) g.drawLine(x + 9, 26, x + 5, 38);
				if (p == 5) { g.setColor(Color.CYAN); g.drawOval(x + 2, 2, 28, 28); }
				if (p == 6) { g.setColor(new Color(0x806040)); g.fillRect(x + 4, 18, 6, 16); }
			}
		});
		int[][][] anims = new int[23][][];
		int[][] idle = {c(8, 0, 0, 0, 32, 48), c(8, 0, 1, 0, 32, 48)};
		// Anims 0..8 share one array, so it is written nine times.
		for (int i = 0; i <= 8; i++) anims[i] = idle;
		anims[9] = new int[][] {c(10, 0, 6, 0, 32, 48)};
		anims[10] = new int[][] {c(10, 0, 8, 0, 32, 48)};
		anims[11] = new int[][] {c(10, 0, 4, 0, 32, 48)};
		anims[12] = new int[][] {c(4, 0, 3, 0, 32, 48), c(3, 0, 0, 0, 32, 48)};
		anims[13] = anims[14] = new int[][] {c(3, 0, 1, 0, 32, 48), c(3, 0, 0, 0, 32, 48)};
		anims[15] = new int[][] {c(3, 0, 0, 0, 32, 48), c(4, 1, 2, 0, 32, 48), c(3, 0, 2, 0, 32, 48)};
		anims[16] = new int[][] {c(4, 0, 5, 0, 32, 48), c(4, 1, 5, 0, 32, 48), c(3, 0, 0, 0, 32, 48)};
		anims[17] = new int[][] {c(5, 0, 7, 0, 32, 48), c(5, 1, 5, 0, 32, 48)};
		anims[18] = new int[][] {c(10, 0, 7, 0, 32, 48), c(10, 0, 0, 0, 32, 48)};
		anims[19] = anims[20] = anims[22] = new int[][] {c(3, 0, 5, 0, 32, 48), c(3, 0, 0, 0, 32, 48), c(4, 1, 2, 0, 32, 48), c(3, 0, 7, 0, 32, 48)};
		anims[21] = new int[][] {c(2, 0, 7, 0, 32, 48), c(4, 1, 2, 0, 32, 48), c(4, 0, 2, 0, 32, 48)};
		ani(name, anims);
	}

	/** Battle enemy: 40x40 cells (idle, idle 2, attack, hit, dead), facing right. Anims 0 idle, 1 attack, 2 hit, 3 dying. */
	static void monster(String name, int rgb) throws IOException {
		sheet(name, 200, 40, g -> {
			for (int p = 0; p < 5; p++) {
				int x = p * 40;
				g.setColor(p == 3 ? Color.RED : p == 4 ? Color.GRAY : new Color(rgb));
				if (p == 4) { g.fillOval(x + 4, 28, 32, 12); continue; }
				g.fillOval(x + 4 + (p == 2 ? 4 : 0), 8 + (p == 1 ? 2 : 0), 32, 32 - (p == 1 ? 2 : 0));
				g.setColor(Color.WHITE);
				g.fillOval(x + 24 + (p == 2 ? 4 : 0), 16, 7, 7);
				g.setColor(Color.BLACK);
				g.fillOval(x + 27 + (p == 2 ? 4 : 0), 18, 3, 3);
			}
		});
		ani(name, new int[][][] {
			{c(8, 0, 0, 0, 40, 40), c(8, 0, 1, 0, 40, 40)},
			{c(3, 0, 0, 0, 40, 40), c(4, 1, 2, 0, 40, 40), c(3, 0, 2, 0, 40, 40)},
			{c(4, 0, 3, 0, 40, 40), c(2, 0, 0, 0, 40, 40)},
			{c(4, 0, 3, 0, 40, 40), c(20, 0, 4, 0, 40, 40)}});
	}

	/** Effect: four 48x48 frames of a growing burst; anim 0 once, frame 2 is the hit. */
	static void effect(String name, int rgb) throws IOException {
		sheet(name, 192, 48, g -> {
			for (int k = 0; k < 4; k++) {
				// Radii 8, 13, 18, 23; the last ring is 46 px wide and still fits the 48 px cell.
				int r = 8 + k * 5;
				g.setColor(new Color(rgb));
				g.setStroke(new BasicStroke(3));
				g.drawOval(k * 48 + 24 - r, 24 - r, 2 * r, 2 * r);
				g.setColor(new Color(rgb).brighter());
				g.fillOval(k * 48 + 24 - r / 3, 24 - r / 3, 2 * r / 3, 2 * r / 3);
			}
		});
		ani(name, new int[][][] {{c(2, 0, 0, 0, 48, 48), c(2, 0, 1, 0, 48, 48), c(3, 1, 2, 0, 48, 48), c(3, 0, 3, 0, 48, 48)}});
	}

	/** Dialog portrait head_r<n>: 56x64 cells, expressions 0 calm, 1 happy, 2 angry. */
	static void head(int n, int hair) throws IOException {
		String name = "head_r" + n;
		sheet(name, 168, 64, g -> {
			for (int e = 0; e < 3; e++) {
				int x = e * 56;
				g.setColor(new Color(hair));
				g.fillRect(x + 6, 40, 44, 24);
				g.fillOval(x + 8, 2, 40, 40);
				g.setColor(new Color(0xF0C090));
				g.fillOval(x + 12, 10, 32, 36);
				g.setColor(Color.BLACK);
				g.fillRect(x + 19, 24 - (e == 2 ? 1 : 0), 5, 3);
				g.fillRect(x + 32, 24 - (e == 2 ? 1 : 0), 5, 3);
				if (e == 1) g.drawArc(x + 21, 30, 14, 8, 180, 180);
				else if (e == 2) g.drawArc(x + 21, 35, 14, 8, 0, 180);
				else g.drawLine(x + 23, 37, x + 33, 37);
			}
		});
		ani(name, new int[][][] {{c(20, 0, 0, 0, 56, 64)}, {c(20, 0, 1, 0, 56, 64)}, {c(20, 0, 2, 0, 56, 64)}});
	}

	static void anims() throws IOException {
		int[] hair = {0x302010, 0xE0E0E0, 0xA04020, 0x202040};
		for (int id = 0; id < 4; id++) {
			walker("r" + id, HERO_RGB[id]);
			battler(id, HERO_RGB[id]);
			int[] widths = {72, 71, 67, 80};
			int w = widths[id], h = id == 3 ? 95 : 80, rgb = HERO_RGB[id];
			put("/img/r" + id + ".png", png(w, h, g -> {
				cell(g, 0, 0, w, h, 0x202020, null);
				g.setColor(new Color(rgb));
				g.fillRect(w / 2 - 20, h - 36, 40, 36);
				g.setColor(new Color(0xF0C090));
				g.fillOval(w / 2 - 16, h - 72, 32, 38);
			}));
			head(id, hair[id]);
		}
		head(4, 0xC0C0C0);
		head(5, 0x604020);
		head(6, 0x101010);
		walker("npc_old", 0x806040);
		walker("npc_trader", 0xC08020);
		walker("npc_guard", 0x505060);
		walker("npc_scholar", 0x3070A0);
		walker("npc_wolf", 0x707070);
		prop("sign", 0x8A6A3A, "?");
		prop("save", 0x40A0E0, "S");
		chest();
		monster("m_slime", 0x40B040);
		monster("m_wolf", 0x808080);
		monster("m_fox", 0xE08030);
		monster("m_boss", 0x8030A0);
		effect("r576", 0x40FF80);
		effect("r1002", 0xFFE040);
		effect("r100", 0xFF6020);
		effect("r101", 0x40A0FF);
		effect("r102", 0xFFFF40);
		effect("r103", 0xC060FF);
		String[] faces = {"!", "?", "~", "...", "#"};
		sheet("m_face", 80, 16, g -> {
			for (int i = 0; i < faces.length; i++) {
				g.setColor(Color.WHITE);
				g.fillOval(i * 16, 0, 15, 13);
				g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 10));
				label(g, faces[i], i * 16, 0, 15, 13, Color.RED);
			}
		});
		int[][][] balloons = new int[faces.length][][];
		// ScriptTask anchors the balloon 32 px above the sprite's tile: 12 px down it rests on a 24 px walker's head
		for (int i = 0; i < balloons.length; i++) balloons[i] = new int[][] {{30, 0, i * 16, 0, 16, 16, -8, 12}};
		ani("m_face", balloons);
	}

	// ---------------------------------------------------------------- maps and scripts

	/**
	 * Script node: f holds the fields as key+value items split by '|': A B C (bytes argA..C), E F (ints), G H I J
	 * (shorts), t (text), n (name); extra writes the type-31 / type-40 block.
	 */
	static byte[] node(int type, String f, Body extra, byte[]... kids) throws IOException {
		int[] v = new int[9];
		String[] tn = {"", ""};
		// The empty-string guard is needed because "".split gives one empty item, and charAt(0) on
		// it would throw.
		for (String kv : f.isEmpty() ? new String[0] : f.split("\\|")) {
			// Each item's first letter picks its slot: A, B and C go to bytes, E and F to ints, G
			// to J to shorts, t and n to text. Any other letter, D included, gives -1, and v[-1]
			// throws. Values must not contain '|', because split would cut them there.
			int k = "ABCEFGHIJtn".indexOf(kv.charAt(0));
			if (k < 9) v[k] = Integer.parseInt(kv.substring(1));
			else tn[k - 9] = kv.substring(1);
		}
		return bytes(o -> {
			o.writeByte(type);
			for (int k = 0; k < 3; k++) o.writeByte(v[k]);
			o.writeInt(v[3]);
			o.writeInt(v[4]);
			for (int k = 5; k < 9; k++) o.writeShort(v[k]);
			o.writeUTF(tn[0]);
			o.writeUTF(tn[1]);
			if (extra != null) extra.write(o);
			// The child count is a byte, so at most 255 children.
			o.writeByte(kids.length);
			for (byte[] k : kids) o.write(k);
		});
	}

	static byte[] n(int type, String f, byte[]... kids) throws IOException {
		return node(type, f, null, kids);
	}

	static byte[] seq(byte[]... kids) throws IOException {
		return n(4, "", kids);
	}

	/** Choice menu: label, branch, label, branch ... (a branch is a sequence node). */
	static byte[] choice(Object... opts) throws IOException {
		byte[][] branches = new byte[opts.length / 2][];
		// opts must alternate a label and a byte[] sequence; the label reaches the type-18 node
		// through its t field.
		for (int i = 0; i < branches.length; i++) branches[i] = n(18, "t" + opts[2 * i], (byte[]) opts[2 * i + 1]);
		return n(2, "", branches);
	}

	/** Line of dialogue: portrait set head_r<face>, expression, speaker = map sprite (id >= 4) or hero name. */
	static byte[] talk(int face, int expr, Object speaker, String text) throws IOException {
		// An Integer speaker goes in as G0 with the id in H; anything else goes in as G1 with its
		// text as the name.
		String who = speaker instanceof Integer ? "G0|H" + speaker : "G1|n" + speaker;
		return n(1, "A" + face + "|C" + expr + "|" + who + "|t" + text);
	}

	static byte[] battle(int e1, int e2, int e3, int bg, int musicId, int flags) throws IOException {
		// bg is written twice on purpose, filling two bytes with the same value.
		return node(31, "", o -> { o.writeShort(e1); o.writeShort(e2); o.writeShort(e3); o.writeByte(bg); o.writeByte(bg); o.writeByte(musicId); o.writeByte(flags); });
	}

	static byte[] shop(int... ids) throws IOException {
		return node(40, "", o -> { o.writeByte(ids.length); for (int id : ids) o.writeShort(id); });
	}

	/** Map object: typeId, name, set, tile, mode (2 talk, 3 proximity), passable, aiMode, range, facing, moving. */
	static byte[] obj(int id, String name, String set, int x, int y, int mode, int passable, int ai, int range, int facing, boolean moving, int[] battle)
			throws IOException {
		return bytes(o -> {
			o.writeShort(id);
			o.writeUTF(name);
			o.writeUTF(set);
			o.writeShort(x);
			o.writeShort(y);
			o.writeByte(mode);
			o.writeByte(1);
			o.writeByte(passable);
			o.writeByte(1);
			o.writeByte(ai);
			o.writeShort(range);
			o.writeShort(range);
			o.writeByte(facing);
			o.writeBoolean(moving);
			o.writeByte(battle == null ? 1 : 2);
			if (battle != null) {
				// battle[1] fills both low bytes of this int, so each of battle[0] and battle[1]
				// must stay within 0..255 or it spills into the next byte. For roamer 13's {5, 0,
				// 2, 0, 0} this gives 0x01050000, followed by the shorts 2, 0, 0. A battle array
				// needs at least five entries.
				o.writeInt(1 << 24 | battle[0] << 16 | battle[1] << 8 | battle[1]);
				for (int k = 2; k < 5; k++) o.writeShort(battle[k]);
			}
		});
	}

	static byte[] npc(int id, String name, String set, int x, int y, int facing) throws IOException {
		return obj(id, name, set, x, y, 2, 0, 0, 0, facing, false, null);
	}

	/** Roaming monster: wanders, starts battle {music, background, enemy1..3} on contact. */
	static byte[] roamer(int id, String set, int x, int y, int... battle) throws IOException {
		// Every roamer gets mode 3, aiMode 1, range 2 and facing 2.
		return obj(id, "妖怪", set, x, y, 3, 0, 1, 2, 2, false, battle);
	}

	/** Tilesets t0 (16 px ground: grass, flowers, path, water x2 animated, sand, stone, moss) and t1 (32 px tall: tree, house, fence, bush). */
	static final String GROUND = ".,=~", TALL = "#Hf*";

	static void map(int id, String name, int noSave, Object[] scripts, String palette, byte[][] objs, String... rows) throws IOException {
		put("/map/" + id + ".m2", bytes(o -> {
			byte[] sec = bytes(s -> {
				s.writeByte(scripts.length / 2);
				// Script section: a count byte, then (byte id, int length) pairs, then the bodies
				// in the same order. Ids must fit a byte, which -2 and -1 do. scripts must
				// alternate Integer and byte[].
				for (int i = 0; i < scripts.length; i += 2) { s.writeByte((Integer) scripts[i]); s.writeInt(((byte[]) scripts[i + 1]).length); }
				for (int i = 1; i < scripts.length; i += 2) s.write((byte[]) scripts[i]);
			});
			o.writeUTF(name);
			o.writeByte(noSave);
			// The section length goes ahead of the section so it can be skipped as a block; the
			// int 0 after it is a constant of the format.
			o.writeInt(sec.length);
			o.writeInt(0);
			o.write(sec);
			o.writeByte(2);
			// Width comes from the first row only, so every row must be the same length or the
			// tile grid shifts. Width and height are bytes, so each must be at most 255.
			o.writeByte(rows[0].length());
			o.writeByte(rows.length);
			o.writeByte(2);
			for (int t = 0; t < 2; t++) {
				o.writeUTF("t" + t);
				o.writeByte(t == 0 ? 8 : 4);
				o.writeShort(t == 0 ? 16 : 32);
				o.writeByte(0);
				o.writeUTF(t == 0 ? palette : "");
				o.writeLong(t == 0 ? 0x18 : 0x7);
				o.writeByte(1 - t);
				if (t == 0) { o.writeByte(3); o.writeByte(2); }
			}
			// Ground layer: a character's index in GROUND, so '.' is 0 and '=' is 2. Characters
			// not in GROUND, the tall ones like '#' included, fall back to 0.
			for (String r : rows) for (char ch : r.toCharArray()) o.writeByte(Math.max(0, GROUND.indexOf(ch)));
			// Tall layer: 255 where the cell holds nothing, else 8 plus the index in TALL, so 'H'
			// becomes 9.
			for (String r : rows) for (char ch : r.toCharArray()) o.writeByte(TALL.indexOf(ch) < 0 ? 255 : 8 + TALL.indexOf(ch));
			o.writeShort(objs.length);
			for (byte[] b : objs) o.write(b);
		}));
	}

	static void maps() throws IOException {
		// Map 170 names this palette; map 169 passes "" and keeps t0's own colours.
		put("/map/autumn.pl", plte(new int[] {0xA08030, 0xB07030, 0xC8A870, 0x306080, 0x407090, 0xD8C890, 0x909090, 0x805020}));
		pak("/m0.pak", "t0.png", indexed(new int[] {0x4A8A3A, 0x5A9A3A, 0xC8A870, 0x3060C0, 0x4070D0, 0xD8C890, 0x909090, 0x2A6A2A}), "t1.png", png(64, 32, g -> {
			g.setColor(new Color(0x205020)); g.fillOval(1, 2, 14, 18); g.setColor(new Color(0x604020)); g.fillRect(6, 20, 4, 12);
			cell(g, 16, 8, 16, 24, 0x9A6A4A, null); g.setColor(new Color(0x8A2020)); g.fillPolygon(new int[] {15, 32, 24}, new int[] {12, 12, 0}, 3);
			g.setColor(new Color(0x8A6A3A)); g.fillRect(32, 22, 16, 3); g.fillRect(34, 18, 2, 14); g.fillRect(44, 18, 2, 14);
			g.setColor(new Color(0x3A8A3A)); g.fillOval(49, 22, 14, 10); g.setColor(Color.PINK); g.fillOval(54, 24, 4, 4); }));
		// Item 40 is the letter, given by chest 6 and also used by the guard's script 10.
		int letter = 40;
		map(169, "青石村", 0, new Object[] {
			-2, seq(n(34, "A1|B-1")),
			-1, seq(n(26, "A0|t青石村")),
			4, seq(n(65, "A4|B0"), talk(4, 0, 4, "年轻人,村外妖狼横行,你愿意帮忙吗?"), choice(
				"愿意", seq(talk(0, 1, "陈靖仇", "包在我身上!"), n(66, "", n(26, "A1|t任务:击败村外山道的妖怪,再回来找村长。")),
					n(67, "G10"), n(68, "")),
				"再想想", seq(talk(4, 2, 4, "唉,那就算了。")))),
			5, seq(talk(5, 1, 5, "客官,看看我的货吧!"), shop(4, 5, 9, 10, 13, 15, 20, 21, 50, 60, 70, 80, 90, 95, 1024)),
			6, seq(n(38, "G" + letter + "|H1")),
			7, seq(n(38, "G-1|H200")),
			14, seq(n(38, "A1|G19|H1")),
			8, seq(n(26, "A1|t灵石闪着微光,可以在这里保存进度。"), n(70, "")),
			9, seq(talk(1, 1, 9, "靖仇哥哥,我和你一起去!"), n(35, "A1|B0"), n(26, "A1|t于小雪加入了队伍!"), n(14, "G9|A2|H-1|I-1|B4|C2")),
			15, seq(talk(2, 1, 15, "我是拓跋玉儿,让我助你一臂之力!"), n(35, "A2|B0"), n(26, "A1|t拓跋玉儿加入了队伍!"), n(14, "G15|A2|H-1|I-1|B4|C2")),
			10, seq(talk(6, 2, 10, "想去山道?先打赢我!"), battle(3, 0, 0, 1, 6, 0), talk(6, 0, 10, "好身手!这些盘缠你拿去。"), n(36, "G-1|A0|H100"),
				n(69, "G" + letter + "|H1|I1001|J1")),
			11, seq(choice("前往城外山道", seq(n(9, "I170|G1|H7")), "留在村里", seq())),
			12, seq(talk(5, 0, 12, "我可以替你把记录传到网上。"), choice(
				"上传存档", seq(n(50, "")),
				"上传成就", seq(n(48, "n轩辕剑三章|t青石村的成就")),
				"离开", seq()))},
			"", new byte[][] {
				npc(4, "村长", "npc_old", 5, 6, 2), npc(5, "商人", "npc_trader", 10, 8, 2),
				obj(6, "宝箱", "chest", 17, 2, 2, 0, 0, 0, 0, false, null), obj(7, "宝箱", "chest", 2, 13, 2, 0, 0, 0, 0, false, null),
				obj(8, "灵石", "save", 8, 9, 2, 0, 0, 0, 2, true, null), npc(9, "于小雪", "r1", 4, 10, 0),
				npc(10, "守卫", "npc_guard", 12, 13, 2), obj(11, "路标", "sign", 18, 12, 2, 0, 0, 0, 0, true, null),
				npc(12, "书生", "npc_scholar", 16, 6, 2), roamer(13, "npc_wolf", 16, 3, 5, 0, 2, 0, 0),
				obj(14, "宝箱", "chest", 4, 13, 2, 0, 0, 0, 0, false, null), npc(15, "拓跋玉儿", "r2", 9, 17, 2)},
			"####################",
			"#..,.....~~~~.....,#",
			"#.HHH....~~~~......#",
			"#.HHH.....~~.......#",
			"#..=.......=.......#",
			"#..=========....,..#",
			"#......=...........#",
			"#.,....=.....HHH...#",
			"#......=.....HHH...#",
			"#......=......=....#",
			"#......=========...#",
			"#......=.......=...#",
			"#.*....=.......=====",
			"#......=...........#",
			"#..,...=.......,...#",
			"#......=.....~~~...#",
			"#.*....=....~~~~...#",
			"#......=...........#",
			"#..,...=.......,...#",
			"#...#..=.....#.....#",
			"#......=...........#",
			"####################");
		map(170, "城外山道", 1, new Object[] {
			-2, seq(n(34, "A2|B-1")),
			20, seq(choice("返回青石村", seq(n(9, "I169|G17|H12")), "继续探索", seq())),
			23, seq(n(38, "G1100|H1")),
			24, seq(n(65, "A0|B1"), n(39, "tr100|A0|B0|C0|H160|I48"), n(57, "A1|B10|C3"), n(53, "G20"), n(58, ""),
				n(55, "A2|B3|E16777215"), n(53, "G10"), n(56, ""), n(26, "A1|t灵石中似乎封印着什么……"))},
			"autumn", new byte[][] {
				obj(20, "路标", "sign", 0, 7, 2, 0, 0, 0, 0, true, null),
				roamer(21, "npc_wolf", 8, 9, 5, 0, 1, 1, 0), roamer(22, "npc_wolf", 14, 10, 5, 0, -1100, 0, 0),
				obj(23, "宝箱", "chest", 17, 2, 2, 0, 0, 0, 0, false, null), obj(24, "灵石", "save", 10, 2, 2, 0, 0, 0, 2, true, null)},
			"####################",
			"#....#.......~~~...#",
			"#..,.....,...~~~...#",
			"#.........=====....#",
			"#..=======.........#",
			"#..=...........,...#",
			"#..=....###........#",
			"=====..........*...#",
			"#..=...............#",
			"#..=....,......=...#",
			"#..=============...#",
			"#...........,......#",
			"#..#...............#",
			"#......,.....~~~...#",
			"#...........~~~~...#",
			"#..#...............#",
			"#......,.......,...#",
			"#..........#.......#",
			"#....*.............#",
			"#.........,........#",
			"#..#...........#...#",
			"####################");
	}

	/** Indexed-colour (PLTE) ground tileset t0: eight 16x16 frames in one row, one palette entry per frame. */
	static byte[] indexed(int[] pal) throws IOException {
		byte[][] rgb = new byte[3][pal.length];
		// k = 0, 1, 2 shifts 16, 8, 0, so rgb holds red, green and blue rows; the byte cast keeps
		// the low 8 bits.
		for (int i = 0; i < pal.length; i++) for (int k = 0; k < 3; k++) rgb[k][i] = (byte) (pal[i] >> (16 - 8 * k));
		BufferedImage img = new BufferedImage(128, 16, BufferedImage.TYPE_BYTE_INDEXED, new java.awt.image.IndexColorModel(8, pal.length, rgb[0], rgb[1], rgb[2]));
		for (int f = 0; f < 8; f++) for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
			int k = f;
			// Frame f is filled with palette index f. Frame 1 gets index-2 specks where (x * 7 + y
			// * 3) % 11 == 0. Frames 3 and 4 swap into each other's colour on every fourth row,
			// skipping x % 5 == 0, with frame 4 shifted two rows, so the two water frames
			// alternate.
			if ((f == 1 && (x * 7 + y * 3) % 11 == 0) || ((f == 3 || f == 4) && (y + (f == 4 ? 2 : 0)) % 4 == 0 && x % 5 != 0)) k = f == 1 ? 2 : 7 - f;
			img.getRaster().setSample(f * 16 + x, y, 0, k);
		}
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bo);
		return bo.toByteArray();
	}

	/** /map/<pl>.pl: a complete PNG PLTE chunk (length, "PLTE", RGB entries, CRC-32). */
	static byte[] plte(int[] pal) throws IOException {
		// writeByte keeps the low 8 bits, so c >> 16, c >> 8 and c give red, green and blue.
		byte[] body = bytes(o -> { o.writeBytes("PLTE"); for (int c : pal) { o.writeByte(c >> 16); o.writeByte(c >> 8); o.writeByte(c); } });
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(body);
		// A PNG chunk's length counts only the data, not the four type bytes, while the CRC covers
		// type and data together, which is all of body. With eight colours body is 4 + 24 = 28
		// bytes, so the length written is 24.
		return bytes(o -> { o.writeInt(body.length - 4); o.write(body); o.writeInt((int) crc.getValue()); });
	}

	// ---------------------------------------------------------------- chapter-2 save (stubs/server/swd2.sav)

	/**
	 * The seeded chapter-2 save of the stand-in server: settings header, then app.game.SaveSlot.loadLegacy's fields. Heroes
	 * at levels 8, 7, 6, 5; the inventory holds the 法宝 昆仑镜 and the key item 青龙玉 (carried over) and 仙灵露 (not).
	 */
	static void chapterTwoSave() throws IOException {
		int[] levels = {8, 7, 6, 5};
		int[][] slots = {{1010, 1}, {153, 1}, {19, 3}};
		// Unlike put, this writes relative to the working directory outside OUT, and Files.write
		// creates no folders, so stubs/server must already exist or this throws.
		Files.write(new File("stubs/server/swd2.sav").toPath(), bytes(o -> {
			o.writeByte(0);
			o.writeByte(0);
			o.writeBoolean(false);
			o.writeBoolean(false);
			for (int i = 0; i < 3; i++) o.writeBoolean(false);
			o.writeInt(169);
			o.writeUTF("长安城");
			o.writeInt(7);
			o.writeInt(10);
			// A length-prefixed block of 256 zero bytes.
			o.writeShort(256);
			o.write(new byte[256]);
			o.writeInt(800);
			o.writeByte(slots.length);
			// Each inventory entry is a slot index byte, an item id short and a count byte.
			for (int i = 0; i < slots.length; i++) { o.writeByte(i); o.writeShort(slots[i][0]); o.writeByte(slots[i][1]); }
			o.writeByte(4);
			for (int i = 0; i < 4 * 7; i++) o.writeShort(-1);
			o.writeByte(4);
			for (int h = 0; h < 4; h++) {
				hero(o, h);
				int n = levels[h] - 1;
				int[] grown = new int[7];
				for (int i = 0; i < 7; i++) grown[i] = BASE[h][i] + BASE[h][10 + i] * n;
				// n = level - 1, and each grown value is base + gain * n. For hero 0 at level 8, n
				// = 7: max HP 180 + 25 * 7 = 355, EXP 7 * 7 * 20 + 7 * 30 = 1190. Attack is BASE
				// attack plus grown STR, 10 + (12 + 2 * 7) = 36; defence is 5 + (10 + 2 * 7) = 29.
				int[] stats = {levels[h], n * n * 20 + n * 30, grown[0], grown[0], grown[1], grown[1], grown[2], grown[2], grown[3], grown[4], grown[5], grown[6],
					BASE[h][7] + grown[3], BASE[h][8] + grown[4], 0};
				for (int v : stats) o.writeInt(v);
				for (int i = 0; i < 14; i++) o.writeInt(0);
				o.writeShort(0);
				o.writeInt(0);
				o.writeInt(0);
				o.writeInt(0);
				o.writeShort(0);
			}
			o.writeShort(0);
			o.writeUTF("第二章");
			o.writeBoolean(false);
			o.writeByte(0);
		}));
	}

	// ---------------------------------------------------------------- music

	/** /midi/<id>.mid: 1, 2 map music; 3 title; 5, 6 battle; 8 victory (others spare). A short format-0 phrase each. */
	static void music() throws IOException {
		int[] scale = {60, 62, 64, 67, 69, 72, 69, 67};
		for (int id = 0; id <= 8; id++) {
			ByteArrayOutputStream track = new ByteArrayOutputStream();
			// A tempo meta event, then a program change on channel 0 to id * 9 % 80; for id 3 that
			// is program 27.
			track.writeBytes(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, 0, (byte) 0xC0, (byte) (id * 9 % 80)});
			for (int n = 0; n < 8; n++) {
				// Each id steps through the scale by id + 1 and shifts by id % 3 * 5 semitones.
				// For id 1, note 1 is 64 - 12 + 5 = 57.
				int key = scale[(n * (id + 1)) % 8] - 12 + id % 3 * 5;
				// Note on at velocity 96, then note off 0x30 = 48 ticks later, which is half a
				// quarter note at the 96-tick division below.
				track.writeBytes(new byte[] {0, (byte) 0x90, (byte) key, 96, 0x30, (byte) 0x80, (byte) key, 0});
			}
			// End-of-track meta event, which every MIDI track must end with.
			track.writeBytes(new byte[] {0, (byte) 0xFF, 0x2F, 0});
			// The track is built first because its length must be written ahead of it.
			byte[] trk = track.toByteArray();
			put("/midi/" + id + ".mid", bytes(o -> {
				o.writeBytes("MThd");
				o.writeInt(6);
				// Format 0 with exactly one track.
				o.writeShort(0);
				o.writeShort(1);
				o.writeShort(96);
				o.writeBytes("MTrk");
				o.writeInt(trk.length);
				o.write(trk);
			}));
		}
	}

	// ---------------------------------------------------------------- helpers

	static void put(String path, byte[] data) throws IOException {
		File file = new File(OUT, path);
		// Creates any missing folders so every path under OUT can be written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	static byte[] bytes(Body body) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bo);
		body.write(o);
		o.flush();
		return bo.toByteArray();
	}

	static void lines(String path, String... lines) throws IOException {
		// The last line also ends in a newline.
		put(path, String.join("\n", lines).concat("\n").getBytes(StandardCharsets.UTF_8));
	}

	static byte[] png(int w, int h, Draw d) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		// The font size is h - 3 kept within 8..12: h = 14 gives 11, h = 9 gives 8, h = 320 gives
		// 12.
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, Math.min(12, h - 3))));
		d.draw(g);
		g.dispose();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bo);
		return bo.toByteArray();
	}

	static void label(Graphics2D g, String s, int x, int y, int w, int h, Color c) {
		if (s == null || s.isEmpty()) return;
		g.setColor(c);
		java.awt.FontMetrics fm = g.getFontMetrics();
		// Centres the text horizontally and puts the baseline so ascent and descent are balanced
		// around the middle of the box.
		g.drawString(s, x + (w - fm.stringWidth(s)) / 2, y + (h + fm.getAscent() - fm.getDescent()) / 2);
	}

	/** A framed coloured box with a centred label. */
	static byte[] box(int w, int h, int rgb, String text) throws IOException {
		return png(w, h, g -> cell(g, 0, 0, w, h, rgb, text));
	}

	static void cell(Graphics2D g, int x, int y, int w, int h, int rgb, String text) {
		g.setColor(new Color(rgb));
		g.fillRect(x, y, w, h);
		g.setColor(new Color(rgb).darker().darker());
		// drawRect spans w + 1 by h + 1 pixels, so w - 1 and h - 1 keep the frame inside the cell.
		g.drawRect(x, y, w - 1, h - 1);
		label(g, text, x, y, w, h, Color.WHITE);
	}

	/** Equal-width cells side by side, one label each, on a transparent ground (digit strips, icon rows). */
	static byte[] strip(int cw, int h, int rgb, boolean filled, String... labels) throws IOException {
		return png(cw * labels.length, h, g -> {
			for (int i = 0; i < labels.length; i++) {
				if (filled) cell(g, i * cw, 0, cw, h, rgb, labels[i]);
				else label(g, labels[i], i * cw, 0, cw, h, new Color(rgb));
			}
		});
	}

	static final String[] DIGITS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

	/** ResourcePack: short count; count x (UTF name, int size); data, each byte xor 1. */
	static void pak(String path, Object... nameData) throws IOException {
		put(path, bytes(o -> {
			// nameData must alternate name and data; an odd count makes the later nameData[i + 1]
			// throw.
			o.writeShort(nameData.length / 2);
			for (int i = 0; i < nameData.length; i += 2) {
				o.writeUTF((String) nameData[i]);
				o.writeInt(((byte[]) nameData[i + 1]).length);
			}
			for (int i = 1; i < nameData.length; i += 2) {
				// Sizes above are of the plain data; xor 1 is undone by applying it again.
				for (byte b : (byte[]) nameData[i]) o.writeByte(b ^ 1);
			}
		}));
	}
}
