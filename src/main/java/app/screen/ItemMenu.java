/*
 * Lists the stored items of one category in a scrolling list, with a description bar below, and
 * lets the player use or discard them. buildLayout fills three parallel structures at the same
 * indices: the list rows, itemIds (slot numbers) and itemDescriptions. Every removal in handleKey
 * drops that same index from all three, so row i always refers to the same slot. Using an item
 * takes one from its slot, updates or removes the row, then applies the effect to one chosen hero
 * or to all active heroes. showSelectedItem keeps the bar text in step with the current selection.
 */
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
import javax.microedition.lcdui.Canvas;

public final class ItemMenu extends MenuScreen {
	/**
	 * Options shown for items of type 1; the selected label is compared with index 0 to detect the
	 * use action.
	 */
	private static String[] useOptions; // "使用","丢弃","返回"
	/**
	 * Options shown for all other item types except 15; index 1 marks the discard action.
	 */
	private static String[] confirmOptions; // "返回","丢弃"
	/**
	 * Category passed to GameData.listItemsByCategory; it holds -1 only until the constructor's
	 * last assignment.
	 */
	private byte itemType;
	private ListMenu menuList;
	private SoftKeyBar commandBar;
	/**
	 * Slot numbers boxed as Integer, kept index-aligned with the list rows and itemDescriptions.
	 */
	private Vector itemIds;
	private Vector itemDescriptions;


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
		itemDescriptions = new Vector();
		itemType = type;
	}

	static { 
		useOptions = new String[] { "使用", "丢弃", "返回" };
		confirmOptions = new String[] { "返回", "丢弃" };
	}

	protected final void buildLayout() {
		final int top = 0;
		menuList = new ListMenu();
		menuList.x = 0;
		menuList.y = 0;
		menuList.width = this.screenWidth;
		// The list leaves room below it for the soft-key bar plus a 4-pixel gap, where the
		// separator and the bar are placed.
		menuList.height = this.screenHeight - SoftKeyBar.defaultHeight - 4;
		// A null result leaves itemIds empty, so the list has no rows and the bar gets no text.
		final int[] slots = GameData.listItemsByCategory(itemType,
			true);
		if (slots != null) {
			for (int i = 0; i < slots.length; ++i) {
				itemIds.addElement(new Integer(
					slots[i]));
			}
		}
		if (itemIds.size() > 0) {
			BaseEffect item = null;
			for (int i = 0; i < itemIds.size(); ++i) {
				item = GameData
						.getSlotItem(((Integer) itemIds
							.elementAt(i)).intValue());
				// Each row pairs the item name with its current count as text; for example, a slot
				// holding 3 shows "3".
				menuList
					.addRow(
						item.name,
						new StringBuffer()
							.append(
								GameData.getSlotCount(((Integer) itemIds.elementAt(i))
									.intValue()))
								.toString());
				itemDescriptions.addElement(item.getDescription());
			}
		}
		super.add(menuList);
		final int separatorY = top + menuList.height;
		super.addSeparator(separatorY);
		int barY = separatorY + 4;
		commandBar = new SoftKeyBar();
		commandBar.x = 0;
		commandBar.y = barY;
		commandBar.width = screenWidth - 8;
		commandBar.height = SoftKeyBar.defaultHeight;
		// The bar starts with the first item's description; on an empty list it stays blank.
		if (itemDescriptions.size() > 0) {
			commandBar
				.setText((String) itemDescriptions
					.elementAt(0));
		}
		super.add(commandBar);
	}

	@Override
	public final void handleKey(final int key, final int heldKey) {
		// With neither a pressed nor a held key there is nothing to handle.
		if (key == 0 && heldKey == 0) {
			return;
		}
		int index = -1;
		switch (key) {
			case Canvas.KEY_NUM2 :
				menuList.moveUp();
				showSelectedItem();
				break;
			case Canvas.KEY_NUM8 :
				menuList.moveDown();
				showSelectedItem();
				break;
			case Canvas.KEY_NUM5 : {
				index = menuList.getSelectedIndex();
				// The index is checked against itemIds so it stays within all three parallel
				// structures.
				if (index >= 0
					&& index < itemIds.size()) {
					final Integer slot = (Integer) itemIds
						.elementAt(index);
					final BaseEffect effect;
					if ((effect = GameData
						.getSlotItem(slot.intValue())) != null) {
						Dialog dialog = null;
						// Type 1 gets use, discard and back; type 15 leaves without any dialog or
						// bar refresh; every other type gets only back and discard.
						if (effect.type == 1) {
							dialog = Dialog
								.showOptions(ItemMenu.useOptions,
									(byte) 0, (byte) 1, true);
						} else {
							if (effect.type == 15) {
								break;
							}
							dialog = Dialog
								.showOptions(ItemMenu.confirmOptions,
									(byte) 0, (byte) 1, true);
						}
						String selected;
						// Only a result of 1 counts as a confirmed choice; any other result leaves
						// the item untouched.
						if (dialog.show() == 1) {
							selected = dialog.getSelectedLabel();
							if (selected.equals(ItemMenu.useOptions[0])) {
								final SkillEffect skillEffect = (SkillEffect) effect;
								// Scope 1 asks which active hero to target; any other scope asks
								// once more and then targets all active heroes.
								if (skillEffect.scope == 1) { // 1 for hero usage
									final String[] heroNames = new String[GameData.activeHeroes.length];
									for (int i = 0; i < heroNames.length; ++i) {
										heroNames[i] = GameData.activeHeroes[i].name;
									}
									final Dialog heroDialog = Dialog
										.showOptions(heroNames, (byte) 0, (byte) 1, true);
									switch (heroDialog.show()) {
										case 1 : {
											final String heroName = heroDialog
												.getSelectedLabel();
											final Unit hero = GameData
												.findHeroByName(heroName);
											if (hero != null) {
												final BaseEffect slotItem = GameData
													.getSlotItem(slot.intValue());
												// The slot is read again after the hero dialog and
												// used only if it still holds a type 1 item.
												if (slotItem != null && slotItem.type == 1) {
													// One unit is taken first: a slot going from 2 to 1
													// has its row rewritten to "1", and one going from 1
													// to 0 loses its row, id and description at the same
													// index. The effect is applied afterwards, through
													// the reference fetched before the count dropped.
													GameData.reduceSlot(slot.intValue(),
														1);
													if (GameData.getSlotCount(
														slot.intValue()) > 0) {
														menuList
															.setRow(index, slotItem.name,
																new StringBuffer()
																	.append(
																		GameData.getSlotCount(
																			slot.intValue()))
																	.toString());
													} else {
														menuList.removeItem(index);
														itemIds
															.removeElementAt(index);
														itemDescriptions.removeElementAt(index);
													}
													slotItem.apply(hero,
														hero, null);
												}
												break;
											}
											break;
										} //  case 1
									}
								}
								else {
									final Dialog allDialog = Dialog
										.showOptions(
											new String[] {
												"全部",
												"返回" },
											(byte) 0,
											(byte) 1,
											true);
									switch (allDialog.show()) {
										case 1 : {
											if (allDialog.getSelectedLabel().equals("全部")) {
												GameData.reduceSlot(slot.intValue(),
													1);
												if (GameData
													.getSlotCount(slot.intValue()) > 0) {
													menuList
														.setRow(index,
															skillEffect.name,
															new StringBuffer()
																.append(
																	GameData.getSlotCount(slot.intValue()))
																.toString());
												} else {
													menuList.removeItem(index);
													itemIds.removeElementAt(index);
													itemDescriptions.removeElementAt(index);
												}
												// The first active hero is the source and the whole
												// active array is the target set.
												skillEffect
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
								// Discard reduces the slot by 999, not by the shown count, and
								// removes the row whatever count remains.
								GameData.reduceSlot(slot.intValue(), 999);
								menuList.removeItem(index);
								itemIds.removeElementAt(index);
								itemDescriptions.removeElementAt(index);
							}
						}
						// After any dialog outcome, the bar is reloaded for whichever row is now
						// selected, which may have shifted after a removal.
						showSelectedItem();
					}
					break;
				}
			}
		}
		// Held keys scroll the description text separately from the pressed-key switch: 9 scrolls
		// down, 3 scrolls up.
		switch (heldKey) {
			case Canvas.KEY_NUM9 : {
				commandBar.scrollDown();
				break;
			}
			case Canvas.KEY_NUM3 : {
				commandBar.scrollUp();
				return;
			}
		}
	}

	/**
	 * The bar is cleared before new text is set; nothing changes if the selection is out of range,
	 * for example when the list is empty.
	 */
	private void showSelectedItem() {
		final int index;
		if ((index = menuList.getSelectedIndex()) >= 0 && index < itemDescriptions.size()) {
			commandBar.clear();
			commandBar.setText((String) itemDescriptions
				.elementAt(index));
		}
	}

	public final void onUpdate() {
		// Called on every update so the bar can redraw its text state.
		commandBar.refresh();
	}

} // ItemMenu
