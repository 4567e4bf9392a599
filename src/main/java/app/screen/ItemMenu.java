package app.screen;

import app.widget.Dialog;
import app.widget.ListMenu;
import app.widget.MenuScreen;
import app.widget.SoftKeyBar;
import app.game.GameData;
import app.game.Unit;
import effect.BaseEffect;
import effect.SkillEffect;
import java.util.Vector;

public final class ItemMenu extends MenuScreen {
	private static String[] useOptions; // "使用","丢弃","返回"
	private static String[] confirmOptions; // "返回","丢弃"
	private byte itemType;
	private ListMenu menuList;
	private SoftKeyBar commandBar;
	private Vector itemIds;
	private Vector itemNames;


	/**
	 * Creates a new instance of this class with the specified title.
	 *
	 * @param title the title of this screen
	 * @param type the item category to list
	 */
	public ItemMenu(final String title, final byte type) {
		super(title);
		itemType = -1;
		menuList = null;
		commandBar = null;
		itemIds = new Vector();
		itemNames = new Vector();
		itemType = type;
	}

	static { 
		useOptions = new String[] { "使用", "丢弃", "返回" };
		confirmOptions = new String[] { "返回", "丢弃" };
	}

	protected final void buildLayout() {
		final int h1 = 0;
		menuList = new ListMenu();
		menuList.x = 0;
		menuList.y = 0;
		menuList.width = this.screenWidth;
		menuList.height = this.screenHeight - SoftKeyBar.defaultHeight - 4;
		final int[] array2;
		final int[] array = GameData.listItemsByCategory(itemType,
			true);
		if ((array2 = array) != null) {
			for (int n2 = 0; n2 < array2.length; ++n2) {
				itemIds.addElement(new Integer(
					array2[n2]));
			}
		}
		if (itemIds.size() > 0) {
			BaseEffect effect3 = null;
			for (int n3 = 0; n3 < itemIds.size(); ++n3) {
				effect3 = GameData
						.getSlotItem(((Integer) itemIds
							.elementAt(n3)).intValue());
				menuList
					.addRow(
						effect3.name,
						new StringBuffer()
							.append(
								GameData.getSlotCount(((Integer) itemIds.elementAt(n3))
									.intValue()))
								.toString());
				itemNames.addElement(effect3.getDescription());
			}
		}
		super.add(menuList);
		final int n4 = h1 + menuList.height;
		super.addSeparator(n4);
		int n5 = n4 + 4;
		commandBar = new SoftKeyBar();
		commandBar.x = 0;
		commandBar.y = n5;
		commandBar.width = screenWidth - 8;
		commandBar.height = SoftKeyBar.defaultHeight;
		if (itemNames.size() > 0) {
			commandBar
				.setText((String) itemNames
					.elementAt(0));
		}
		super.add(commandBar);
	}

	@Override
	public final void handleKey(final int n, final int n2) {
		if (n == 0 && n2 == 0) {
			return;
		}
		int n3 = -1;
		switch (n) {
			case 50 :
				menuList.moveUp();
				showSelectedItem();
				break;
			case 56 :
				menuList.moveDown();
				showSelectedItem();
				break;
			case 53 : { // '5'
				n3 = menuList.getSelectedIndex();
				if (n3 >= 0
					&& n3 < itemIds.size()) {
					final Integer n4 = (Integer) itemIds
						.elementAt(n3);
					final BaseEffect effect;
					if ((effect = GameData
						.getSlotItem(n4.intValue())) != null) {
						Dialog message = null;
						if (effect.type == 1) {
							message = Dialog
								.showOptions(ItemMenu.useOptions,
									(byte) 0, (byte) 1, true);
						} else {
							if (effect.type == 15) {
								break;
							}
							message = Dialog
								.showOptions(ItemMenu.confirmOptions,
									(byte) 0, (byte) 1, true);
						}
						String selected;
						if (message.show() == 1) {
							selected = message.getSelectedLabel();
							if (selected.equals(ItemMenu.useOptions[0])) {
								final SkillEffect skillEffect = (SkillEffect) effect;
								if (skillEffect.scope == 1) { // 1 for hero usage
									final String[] array = new String[GameData.activeHeroes.length];
									for (int n5 = 0; n5 < array.length; ++n5) {
										array[n5] = GameData.activeHeroes[n5].name;
									}
									final Dialog show3 = Dialog
										.showOptions(array, (byte) 0, (byte) 1, true);
									switch (show3.show()) {
										case 1 : {
											final String selected2 = show3
												.getSelectedLabel();
											final Unit findHeroByName = GameData
												.findHeroByName(selected2);
											if (findHeroByName != null) {
												final BaseEffect slotItem = GameData
													.getSlotItem(n4.intValue());
												if (slotItem != null && slotItem.type == 1) {
													GameData.reduceSlot(n4.intValue(),
														1);
													if (GameData.getSlotCount(
														n4.intValue()) > 0) {
														menuList
															.setRow(n3, slotItem.name,
																new StringBuffer()
																	.append(
																		GameData.getSlotCount(
																			n4.intValue()))
																	.toString());
													} else {
														menuList.removeItem(n3);
														itemIds
															.removeElementAt(n3);
														itemNames.removeElementAt(n3);
													}
													slotItem.apply(findHeroByName,
														findHeroByName, null);
												}
												break;
											}
											break;
										} //  case 1
									}
								}
								else {
									final Dialog show4 = Dialog
										.showOptions(
											new String[] {
												"全部",
												"返回" },
											(byte) 0,
											(byte) 1,
											true);
									switch (show4.show()) {
										case 1 : {
											final String selected3 = show4
												.getSelectedLabel();
											if (selected3.equals("全部")) {
												final SkillEffect skillEffect2 = skillEffect;
												GameData.reduceSlot(n4.intValue(),
													1);
												if (GameData
													.getSlotCount(n4.intValue()) > 0) {
													menuList
														.setRow(n3,
															skillEffect2.name,
															new StringBuffer()
																.append(
																	GameData.getSlotCount(n4.intValue()))
																.toString());
												} else {
													menuList.removeItem(n3);
													itemIds.removeElementAt(n3);
													itemNames.removeElementAt(n3);
												}
												skillEffect2
													.apply(
														GameData.activeHeroes[0],
														null,
														GameData.activeHeroes);
											}
											break;
										}
									}
								} // else
							}
							else if (selected.equals(ItemMenu.confirmOptions[1])) {
								final int n6 = n3;
								final int intValue = n4.intValue();
								GameData.reduceSlot(intValue, 999);
								menuList.removeItem(n6);
								itemIds.removeElementAt(n6);
								itemNames.removeElementAt(n6);
							}
						}
						showSelectedItem();
					}
					break;
				}
			}
		}
		switch (n2) {
			case 57 : {
				commandBar.scrollDown();
				break;
			}
			case 51 : {
				commandBar.scrollUp();
				return;
			}
		}
	}

	private void showSelectedItem() {
		final int n;
		if ((n = menuList.getSelectedIndex()) >= 0 && n < itemNames.size()) {
			commandBar.clear();
			commandBar.setText((String) itemNames
				.elementAt(n));
		}
	}

	public final void onHide() {
		commandBar.refresh();
	}

} // ItemMenu
