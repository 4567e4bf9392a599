/*
 * Battle submenu that lists the owner's special skills by name, with a description bar. On key 5
 * it checks the skill's two costs against the current unit's stats 4 and 6. It then opens a
 * ChoiceForm over opponent units with side 1. On confirmation it calls startSpecialSkill and
 * closes both menus; cancelling makes this screen visible again.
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

final class SkillMenu extends MenuScreen {
	private ListMenu menu;
	private SoftKeyBar commandBar;
	private Unit owner;
	private Vector skillList;
	private final BattleScreen2 battle;

	public SkillMenu(final BattleScreen2 battle, final Unit owner) {
		super("\u7edd\u6280");
		this.battle = battle;
		this.menu = null;
		this.commandBar = null;
		this.owner = null;
		this.skillList = null;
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
		this.skillList = this.owner.getSpecials();
		SkillEffect skill = null;
		for (int i = 0; i < this.skillList.size(); ++i) {
			skill = (SkillEffect) this.skillList.elementAt(i);
			// The value column is left empty for skills.
			this.menu.addRow(skill.name, "");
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
				if (this.skillList.size() > 0) {
					int index;
					SkillEffect effect;
					if ((index = this.menu.getSelectedIndex()) >= 0
						&& index < this.skillList.size()) {
						effect = (SkillEffect) this.skillList.elementAt(index);
					} else {
						effect = null;
					}
					// Costs are compared by absolute value: stats[0] against stat 4, then stats[1]
					// against stat 6.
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
					this.host.visible = false;
					// The target list is always the opponents with side 1, whatever side the skill
					// declares.
					final ChoiceForm choiceForm = new ChoiceForm(this.battle,
						this.battle.opponentUnits, (byte) 1,
						effect.scope, effect.isRevive());
					if (choiceForm.show() == 1) {
						BattleScreen2.startSpecialSkill(
							this.battle, choiceForm.getSelectedItem(), effect);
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
		int index = menu.getSelectedIndex();
		if (index >= 0 && index < skillList.size()) {
			BaseEffect effect = (SkillEffect) skillList.elementAt(index);
			commandBar.setText(effect.getDescription());
		}
	}

	@Override
	public final void onUpdate() {
		this.commandBar.refresh();
	}
}
