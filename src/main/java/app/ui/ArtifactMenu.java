/*
 * Battle submenu that lists the owner's treasures or magic, depending on a flag, with a value
 * column and a description bar. On key 5 it checks the selected effect's two costs against the
 * current battle unit's stats 4 and 6. If both costs are met, a ChoiceForm picks the target and
 * BattleScreen2.startSkill runs the effect. This screen and the battle menu then close; cancelling
 * the target choice makes this screen visible again.
 */
package app.ui;

import app.widget.Dialog;
import app.widget.ListMenu;
import app.widget.MenuScreen;
import app.widget.SoftKeyBar;
import app.game.Unit;
import effect.BaseEffect;
import effect.SkillEffect;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;

final class ArtifactMenu extends MenuScreen {
	private ListMenu menu;
	private SoftKeyBar commandBar;
	private boolean showTreasures;
	private Unit owner;
	private Vector itemList;
	private final BattleScreen2 battle;

	public ArtifactMenu(final BattleScreen2 battle, final Unit owner,
		final boolean showTreasures) {
		// The title is one of two fixed strings, chosen by the flag.
		super(showTreasures ? "\u6cd5\u5b9d" : "\u5947\u672f");
		this.battle = battle;
		this.menu = null;
		this.commandBar = null;
		this.showTreasures = false;
		this.owner = null;
		this.itemList = null;
		this.showTreasures = showTreasures;
		this.owner = owner;
	}

	@Override
	protected final void buildLayout() {
		final int top = 0;
		this.menu = new ListMenu();
		this.menu.x = top;
		this.menu.y = top;
		this.menu.width = this.screenWidth;
		this.menu.height = this.screenHeight - 4 - SoftKeyBar.defaultHeight;
		// Rows are matched to itemList by index, so the list and this vector must stay in the same
		// order.
		this.itemList = (this.showTreasures ? this.owner.getTreasures()
			: this.owner.getMagic());
		SkillEffect effect = null;
		short value = 0;
		for (int i = 0; i < this.itemList.size(); ++i) {
			effect = (SkillEffect) this.itemList.elementAt(i);
			// Treasures show stats[1] and magic shows stats[0]; these are the same two values
			// checked as costs on key 5.
			value = this.showTreasures ? effect.stats[1]
				: effect.stats[0];
			this.menu
				.addRow(effect.name, String.valueOf(value));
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
				if (this.itemList.size() > 0) {
					int index;
					SkillEffect effect;
					if ((index = this.menu.getSelectedIndex()) >= 0
						&& index < this.itemList.size()) {
						effect = (SkillEffect) this.itemList.elementAt(index);
					} else {
						effect = null;
					}
					// Costs are compared by absolute value, so a stored -5 needs stat 4 to be at
					// least 5; stat 6 is then checked against stats[1] in the same way.
					if (BattleScreen2
						.getSelectedUnit(this.battle).getStat(4) < Math
						.abs(effect.stats[0])) {
						Dialog
							.showMessage("\u7075\u529b\u4e0d\u8db3!", 3000L).show();
						return;
					}
					if (BattleScreen2
						.getSelectedUnit(this.battle).getStat(6) < Math
						.abs(effect.stats[1])) {
						Dialog
							.showMessage("\u4f53\u529b\u4e0d\u8db3!", 3000L).show();
						return;
					}
					// The screen is hidden while the target form is shown and made visible again
					// only on cancel.
					this.host.visible = false;
					final ChoiceForm choiceForm = new ChoiceForm(this.battle,
						(effect.side == 1) ? this.battle.opponentUnits
							: this.battle.partyUnits,
						effect.side, effect.scope, effect.isRevive());
					if (choiceForm.show() == 1) {
						BattleScreen2.startSkill(this.battle,
							choiceForm.getSelectedItem(), effect);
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
			&& index < this.itemList.size()) {
			final BaseEffect effect = (SkillEffect) this.itemList
				.elementAt(index);
			this.commandBar.setText(effect.getDescription());
		}
	}

	@Override
	public final void onUpdate() {
		this.commandBar.refresh();
	}
}
