/*
 * Battle submenu that lists stored items of one category, wrapping each in a Slot with its item,
 * count and slot number, index-aligned with the list rows. On key 5, a category 5 item asks which
 * of party positions 3 and 4 to fill and calls useSummonItem. Any other item goes through a
 * ChoiceForm target choice and useItem. Success closes this screen and the battle menu; cancelling
 * makes this screen visible again.
 */
package app.ui;

import app.slot.Slot;
import app.widget.Dialog;
import app.widget.ListMenu;
import app.widget.MenuScreen;
import app.widget.SoftKeyBar;
import app.game.GameData;
import effect.BaseEffect;
import effect.Attack;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;

final class EquipMenu extends MenuScreen {
	private ListMenu menu;
	private SoftKeyBar commandBar;
	private Vector entries;
	private byte slotType;
	private final BattleScreen2 battle;

	public EquipMenu(final BattleScreen2 battle,
		final byte slotType) {
		// slotType indexes categoryNames, so it must be a valid index there.
		super(BaseEffect.categoryNames[slotType]);
		this.battle = battle;
		this.menu = null;
		this.commandBar = null;
		this.entries = new Vector();
		this.slotType = -1;
		this.slotType = slotType;
	}

	@Override
	protected final void buildLayout() {
		final int top = 0;
		this.menu = new ListMenu();
		this.menu.x = top;
		this.menu.y = top;
		this.menu.width = this.screenWidth;
		this.menu.height = this.screenHeight - 4 - SoftKeyBar.defaultHeight;
		final int[] slots = GameData
			.listItemsByCategory(this.slotType, true);
		BaseEffect item = null;
		Slot slot = null;
		if (slots != null) {
			for (int i = 0; i < slots.length; ++i) {
				// Slot numbers with no item are skipped, so entries may be shorter than the slot
				// array but always matches the list rows.
				if ((item = GameData
					.getSlotItem(slots[i])) != null) {
					(slot = new Slot()).item = item;
					slot.count = GameData
						.getSlotCount(slots[i]);
					slot.index = slots[i];
					this.menu
						.addRow(item.name, new StringBuffer()
							.append(slot.count).toString());
					this.entries.addElement(slot);
				}
			}
		}
		super.add(this.menu);
		final int separatorY = top + this.menu.height;
		super.addSeparator(separatorY);
		int barY = separatorY + 4;
		this.commandBar = new SoftKeyBar();
		this.commandBar.x = 0;
		this.commandBar.y = barY;
		this.commandBar.width = this.screenWidth;
		this.commandBar.height = SoftKeyBar.defaultHeight;
		super.add(this.commandBar);
		this.showSelectedItem();
	}

	@Override
	public final void handleKey(final int key, final int heldKey) {
		switch (key) {
			case Canvas.KEY_NUM2 :
				this.menu.moveUp();
				this.showSelectedItem();
				return;
			case Canvas.KEY_NUM5 : {
				Slot slot;
				int index;
				if (this.entries.size() > 0) {
					// The screen is hidden before any dialog; each cancel path sets it visible
					// again.
					this.host.visible = false;
					if ((index = this.menu.getSelectedIndex()) >= 0
						&& index < this.entries
							.size()) {
						slot = (Slot) this.entries
							.elementAt(index);
					}
					else {
						slot = null;
					}
					if (slot.item.getCategory() == 5) {
						final Dialog dialog;
						// Empty positions show a placeholder label. Dialog index 0 or 1 becomes
						// party position 3 or 4 by adding 3.
						if ((dialog = Dialog
							.showOptions(new String[] {
								(this.battle.partyUnits[3] == null) ? "\u7a7a\u4f4d"
									: this.battle.partyUnits[3].name,
								(this.battle.partyUnits[4] == null) ? "\u7a7a\u4f4d"
									: this.battle.partyUnits[4].name },
								(byte) 0, (byte) 1,
								true)).show() == 1) {
							BattleScreen2.useSummonItem(this.battle,
								dialog.getSelectedIndex() + 3, (Attack) slot.item);
							this.host.close(1);
							BattleScreen2.getMenu(this.battle).close();
						} else {
							this.host.visible = true;
						}
						return;
					}
					// Side 1 items target opponents; any other side targets the party.
					final ChoiceForm choiceForm = new ChoiceForm(
						this.battle,
						(slot.item.side == 1) ? this.battle.opponentUnits
							: this.battle.partyUnits,
						slot.item.side,
						slot.item.scope,
						slot.item.isRevive());
					if (choiceForm.show() == 1) {
						BattleScreen2.useItem(this.battle,
							choiceForm.getSelectedItem(),
							slot);
						this.host.close(1);
						BattleScreen2.getMenu(this.battle).close();
					} else {
						this.host.visible = true;
					}
				}
				break;
			}
			// Moving down falls through to the default return.
			case Canvas.KEY_NUM8 :
				this.menu.moveDown();
				this.showSelectedItem();
			default :
				return;
		}
	}

	private void showSelectedItem() {
		final int index;
		if ((index = this.menu.getSelectedIndex()) >= 0
			&& index < this.entries.size()) {
			final Slot slot = (Slot) this.entries.elementAt(index);
			this.commandBar.setText(slot.item.getDescription());
		}
	}

	@Override
	public final void onUpdate() {
		this.commandBar.refresh();
	}
}
