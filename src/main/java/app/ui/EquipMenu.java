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

final class EquipMenu extends MenuScreen {
	private ListMenu menu;
	private SoftKeyBar commandBar;
	private Vector entries;
	private byte slotType;
	private final BattleScreen2 player;

	public EquipMenu(final BattleScreen2 player,
		final byte slotType) {
		super(BaseEffect.effectNames[slotType]);
		this.player = player;
		this.menu = null;
		this.commandBar = null;
		this.entries = new Vector();
		this.slotType = -1;
		this.slotType = slotType;
	}

	@Override
	protected final void buildLayout() {
		final int n = 0;
		this.menu = new ListMenu();
		this.menu.x = n;
		this.menu.y = n;
		this.menu.width = this.screenWidth;
		this.menu.height = this.screenHeight - 4 - SoftKeyBar.defaultHeight;
		final int[] listItemsByCategory = GameData
			.listItemsByCategory(this.slotType, true);
		BaseEffect effect3 = null;
		Slot slot = null;
		if (listItemsByCategory != null) {
			for (int n2 = 0; n2 < listItemsByCategory.length; ++n2) {
				if ((effect3 = GameData
					.getSlotItem(listItemsByCategory[n2])) != null) {
					(slot = new Slot()).item = effect3;
					slot.count = GameData
						.getSlotCount(listItemsByCategory[n2]);
					slot.index = listItemsByCategory[n2];
					this.menu
						.addRow(effect3.name, new StringBuffer()
							.append(slot.count).toString());
					this.entries.addElement(slot);
				}
			}
		}
		super.add(this.menu);
		final int n3 = n + this.menu.height;
		super.addSeparator(n3);
		int n4 = n3 + 4;
		this.commandBar = new SoftKeyBar();
		this.commandBar.x = 0;
		this.commandBar.y = n4;
		this.commandBar.width = this.screenWidth;
		this.commandBar.height = SoftKeyBar.defaultHeight;
		super.add(this.commandBar);
		this.showSelectedItem();
	}

	@Override
	public final void handleKey(final int n, final int n2) {
		switch (n) {
			case 50 :
				this.menu.moveUp();
				this.showSelectedItem();
				return;
			case 53 : {
				Slot slot;
				int n3;
				if (this.entries.size() > 0) {
					this.host.visible = false;
					if ((n3 = this.menu.getSelectedIndex()) >= 0
						&& n3 < this.entries
							.size()) {
						slot = (Slot) this.entries
							.elementAt(n3);
					}
					else {
						slot = null;
					}
					if (slot.item.getCategory() == 5) {
						final String[] array2;
						final Dialog dialog;
						if ((dialog = Dialog
							.showOptions(array2 = new String[] {
								(this.player.partyUnits[3] == null) ? "\u7a7a\u4f4d"
									: this.player.partyUnits[3].name,
								(this.player.partyUnits[4] == null) ? "\u7a7a\u4f4d"
									: this.player.partyUnits[4].name },
								(byte) 0, (byte) 1,
								true)).show() == 1) {
							final int selectedIndex = dialog
								.getSelectedIndex();
							BattleScreen2.applyAttack(this.player,
								selectedIndex + 3, (Attack) slot.item);
							this.host.close(1);
							BattleScreen2.getMenu(this.player).close();
						} else {
							this.host.visible = true;
						}
						return;
					}
					final ChoiceForm choiceForm = new ChoiceForm(
						this.player,
						(slot.item.side == 1) ? this.player.opponentUnits
							: this.player.partyUnits,
						slot.item.side,
						slot.item.scope,
						slot.item.isStunned());
					if (choiceForm.show() == 1) {
						BattleScreen2.startEvent(this.player,
							choiceForm.getSelectedItem(),
							slot);
						this.host.close(1);
						BattleScreen2.getMenu(this.player).close();
					} else {
						this.host.visible = true;
					}
				}
				break;
			}
			case 56 :
				this.menu.moveDown();
				this.showSelectedItem();
			default :
				return;
		}
	}

	private void showSelectedItem() {
		final int n;
		if ((n = this.menu.getSelectedIndex()) >= 0
			&& n < this.entries.size()) {
			final Slot slot = (Slot) this.entries.elementAt(n);
			this.commandBar.setText(slot.item.getDescription());
		}
	}

	@Override
	public final void onHide() {
		this.commandBar.refresh();
	}
}
