package app.ui;

import app.widget.Dialog;
import app.widget.ListMenu;
import app.widget.MenuScreen;
import app.widget.SoftKeyBar;
import app.game.Unit;
import effect.BaseEffect;
import effect.SkillEffect;
import java.util.Vector;

final class ArtifactMenu extends MenuScreen {
	private ListMenu menu;
	private SoftKeyBar commandBar;
	private boolean showTreasures;
	private Unit owner;
	private Vector itemList;
	private final BattleScreen2 player;

	public ArtifactMenu(final BattleScreen2 player, final Unit owner,
		final boolean showTreasures) {
		super(showTreasures ? "\u6cd5\u5b9d" : "\u5947\u672f");
		this.player = player;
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
		final int n = 0;
		this.menu = new ListMenu();
		this.menu.x = n;
		this.menu.y = n;
		this.menu.width = this.screenWidth;
		this.menu.height = this.screenHeight - 4 - SoftKeyBar.defaultHeight;
		this.itemList = (this.showTreasures ? this.owner.getTreasures()
			: this.owner.getArtifacts());
		SkillEffect skillEffect4 = null;
		short value = 0;
		for (int n2 = 0; n2 < this.itemList.size(); ++n2) {
			skillEffect4 = (SkillEffect) this.itemList.elementAt(n2);
			value = (short) (this.showTreasures ? skillEffect4.stats[1]
				: skillEffect4.stats[0]);
			this.menu
				.addRow(skillEffect4.name, String.valueOf(value));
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
				if (this.itemList.size() > 0) {
					int n3;
					SkillEffect effect;
					if ((n3 = this.menu.getSelectedIndex()) >= 0
						&& n3 < this.itemList.size()) {
						effect = (SkillEffect) this.itemList.elementAt(n3);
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
						(effect.side == 1) ? this.player.opponentUnits
							: this.player.partyUnits,
						effect.side, effect.scope, effect.isStunned());
					if (choiceForm.show() == 1) {
						BattleScreen2.startSkill(this.player,
							choiceForm.getSelectedItem(), effect);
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
			&& n < this.itemList.size()) {
			final BaseEffect effect = (SkillEffect) this.itemList
				.elementAt(n);
			this.commandBar.setText(effect.getDescription());
		}
	}

	@Override
	public final void onHide() {
		this.commandBar.refresh();
	}
}
