package app.ui;

import app.widget.Dialog;
import app.widget.ListMenu;
import app.widget.MenuScreen;
import app.widget.SoftKeyBar;
import app.game.Unit;
import effect.BaseEffect;
import effect.SkillEffect;
import java.util.Vector;

final class SkillMenu extends MenuScreen {
	private ListMenu menu;
	private SoftKeyBar commandBar;
	private Unit owner;
	private Vector skillList;
	private final BattleScreen2 player;

	public SkillMenu(final BattleScreen2 player, final Unit owner) {
		super("\u7edd\u6280");
		this.player = player;
		this.menu = null;
		this.commandBar = null;
		this.owner = null;
		this.skillList = null;
		this.owner = owner;
	}

	@Override
	protected final void buildLayout() {
		final int n = 0;
		this.menu = new ListMenu();
		this.menu.x = n;
		this.menu.y = n;
		this.menu.width = this.screenWidth;
		this.menu.height = this.screenHeight - 4 - SoftKeyBar.defaultHeight;
		this.skillList = this.owner.getSkills();
		SkillEffect skillEffect4 = null;
		for (int n2 = 0; n2 < this.skillList.size(); ++n2) {
			skillEffect4 = (SkillEffect) this.skillList.elementAt(n2);
			this.menu.addRow(skillEffect4.name, "");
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
				if (this.skillList.size() > 0) {
					int n3;
					SkillEffect effect;
					if ((n3 = this.menu.getSelectedIndex()) >= 0
						&& n3 < this.skillList.size()) {
						effect = (SkillEffect) this.skillList.elementAt(n3);
					} else {
						effect = null;
					}
					if (BattleScreen2
						.getSelectedUnit(this.player).getStat(4) < Math
						.abs(effect.stats[0])) {
						Dialog
							.showMessage("\u7075\u529b\u4e0d\u8db3!", 3000L).show();
						return;
					}
					if (BattleScreen2
						.getSelectedUnit(this.player).getStat(6) < Math
						.abs(effect.stats[1])) {
						Dialog
							.showMessage("\u4f53\u529b\u4e0d\u8db3!", 3000L).show();
						return;
					}
					this.host.visible = false;
					final ChoiceForm choiceForm = new ChoiceForm(this.player,
						this.player.opponentUnits, (byte) 1,
						effect.scope, effect.isStunned());
					if (choiceForm.show() == 1) {
						BattleScreen2.startSpecialSkill(
							this.player, choiceForm.getSelectedItem(), effect);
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
		int n = menu.getSelectedIndex();
		if (n >= 0 && n < skillList.size()) {
			BaseEffect effect = (SkillEffect) skillList.elementAt(n);
			commandBar.setText(effect.getDescription());
		}
	}

	@Override
	public final void onHide() {
		this.commandBar.refresh();
	}
}
