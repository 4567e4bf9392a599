package app.script;

import app.asset.MathUtil;
import app.widget.Dialog;
import app.widget.ListDialog;
import app.widget.Popup;
import app.game.GameData;
import app.game.Monster;
import app.game.SaveSlot;
import app.game.Sprite;
import app.game.Unit;
import app.anim.Actor;
import app.anim.ImageCache;
import app.screen.ArchiveAction;
import app.screen.BuyAction;
import app.screen.SellAction;
import app.screen.TipScreen;
import app.ui.BaseScreen;
import app.ui.BattleScreen2;
import app.ui.LoadingScreen2;
import app.ui.MainMenuScreen;
import effect.BaseEffect;
import main.GameCanvas;
import main.MainMIDlet;
import net.HttpRequest;
import sns.AppSettings;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class ScriptTask extends BattleStep {

    private static String[] saveMenuItems;
    private static String[] uploadMenuItems;
    private static String[] tradeMenuItems;
    private static String[] unlockMenuItems;

    public ScriptTask(int type) {
        super(type);
    }

    public final void execute() {
        if (isDone()) return;
        ScriptTask task = this;
        Sprite sprite;
        switch (type) {
            case 63:
                task.finish();
                GameData.licensed = valueE == 1;
                return;
            case 66:
                if (GameData.lastPlayer != task) {
                    GameData.player = task;
                    task.finish();
                    return;
                }
                if (task.advanceQueue())
                    task.finish();
                return;
            case 51:
                task.finish();
                GameData.drawBackground = true;
                return;
            case 56:
                task.finish();
                GameData.lastDirection = 0;
                return;
            case 52:
                task.finish();
                GameData.drawBackground = false;
                return;
            case 24:
                task.finish();
                GameData.lastPlayer = null;
                return;
            case 58:
                task.finish();
                GameData.lastMusicId = 0;
                return;
            case 61:
                task.finish();
                return;
            case 55:
                task.finish();
                GameData.dirtyFlag = argA;
                GameData.lastDirection = argB;
                GameData.selectedMenu = valueE;
                return;
            case 50: {
                task.finish();
                AppSettings.init(MainMIDlet.instance, GameCanvas.instance, "0110");
                boolean hasPhone = true;
                String[] settings = AppSettings.loadCredentials();
                if (settings.length < 3 || settings[2] == null || settings[2].trim().length() == 0)
                    hasPhone = false;
                String uploadMsg = null;
                if (hasPhone) {
                    boolean uploadOk = uploadArchive();
                    uploadMsg = uploadOk ? "上传存档成功!" : "上传存档失败!";
                } else {
                    uploadMsg = "未登陆,上传存档失败!";
                }
                Popup popup = Dialog.showMessage(uploadMsg, 3000L);
                popup.show();
                return;
            }
            case 57:
                task.finish();
                GameData.lastTrack = argA;
                GameData.lastMusicId = argB;
                GameData.pendingTrack = argC;
                return;
            case 4:
            case 18:
            case 19:
            case 20:
                if (task.advanceQueue())
                    task.finish();
                return;
            case 1: {
                task = this;
                Actor portrait = null;
                ImageCache img = GameData.findCachedItem("head_r" + task.argA);
                if (img == null) {
                    img = ImageCache.load("head_r" + task.argA);
                    if (img != null)
                        GameData.cacheItem(img);
                }
                if (img != null)
                    portrait = img.getAnimation(task.argC);
                if (task.valueG == 0) {
                    sprite = GameData.activeCharacter.findActor(task.valueH);
                    if (sprite != null)
                        task.name = sprite.name;
                }
                Dialog dialog = Dialog.create(task.text, task.name, portrait, task.argB);
                dialog.show();
                task.finish();
                return;
            }
            case 2:
                task.selectSubTask();
                return;
            case 17:
                runChildren();
                return;
            case 34:
                GameData.playMusic(task.argA, task.argB);
                task.finish();
                return;
            case 16:
                int left;
                switch (task.stepIndex) {
                    case 0:
                        int comparison = task.argC;
                        int rhs = task.valueE;
                        left = -1;
                        switch (task.argA) {
                            case 0:
                                left = MathUtil.toUnsigned((int) GameData.getFlag(task.argB));
                                break;
                            case 1:
                                if (task.sprite == null) {
                                    task.finish();
                                    return;
                                }
                                left = ((Unit) task.sprite).getStat(task.argB);
                                break;
                        }
                        boolean result = false;
                        switch (comparison) {
                            case 0:
                                if (left > rhs) result = true;
                                break;
                            case 1:
                                if (left == rhs) result = true;
                                break;
                            case 2:
                                if (left < rhs) result = true;
                                break;
                        }
                        if (!result) {
                            task.finish();
                            return;
                        }
                        task.stepIndex = 1;
                        return;
                    case 1:
                        boolean advanced = task.advanceQueue();
                        if (advanced)
                            task.finish();
                        return;
                }
                return;
            case 26:
                Popup popup;
                switch (task.argA) {
                    case 0:
                        popup = Dialog.showMessage(task.text, 4000L);
                        break;
                    case 1:
                        popup = Dialog.showMessage(task.text, -1L);
                        break;
                    default:
                        task.finish();
                        popup = null;
                        break;
                }
                if (popup != null)
                    popup.show();
                task.finish();
                return;
            case 27: {
                boolean advanced = task.advanceQueue();
                if (advanced)
                    task.finish();
                return;
            }
            case 28:
                task.finish();
                task.nested.finish();
                task.nested.nested.finish();
                return;
            case 31:
                if (task.stepIndex == 0) {
                    GameCanvas.instance.scene.parent = BattleScreen2.createForStage(task);
                    task.stepIndex++;
                }
                return;
            case 14:
                task.finish();
                Monster npc = GameData.activeCharacter.findObjectById(task.valueG);
                if (npc == null)
                    return;
                npc.visible = (task.argA & 1) != 0;
                npc.solid = (task.argA >> 1 & 1) != 0;
                npc.active = (task.argA >> 2 & 1) != 0;
                if (task.text != null && npc.imageName != null && !npc.imageName.endsWith(task.text) && !task.text.equals("")) {
                    npc.release();
                    npc.imageName = task.text;
                }
                if (npc.visible && npc.animSet == null) {
                    npc.loadFrames();
                    npc.setAnimation(npc.animIndex, -1);
                } else if (!npc.visible) {
                    npc.release();
                }
                if (task.valueH != -1) npc.pixelX = task.valueH << 4;
                if (task.valueI != -1) npc.pixelY = task.valueI << 4;
                if (task.argB != 4) npc.setFrame(task.argB);
                if (task.argC != 2) {
                    npc.setAiMode(task.argC);
                    if (task.argC == 1) {
                        npc.setRangeX((short) task.valueE);
                        npc.setRangeY((short) task.valueF);
                    }
                }
                return;
            case 29:
                if (task.stepIndex == 0) {
                    task.sprite.visible = true;
                    task.stepIndex++;
                }
                sprite = task.sprite;
                sprite.pixelX = MathUtil.approach(sprite.pixelX, task.valueH, task.valueG);
                sprite = task.sprite;
                sprite.pixelY = MathUtil.approach(sprite.pixelY, task.valueI, task.valueG);
                if (task.sprite.pixelX == task.valueH && task.sprite.pixelY == task.valueI) {
                    if (task.argA == 1) {
                        task.sprite.visible = false;
                        BaseScreen.removeWidget(task.sprite);
                    }
                    task.finish();
                }
                return;
            case 12:
                GameData.countItem(task.argA, task.argB);
                task.finish();
                return;
            case 35:
                task.placeItemAndSync();
                return;
            case 65:
                if (task.stepIndex == 0) {
                    sprite = GameData.activeCharacter.findActor(MathUtil.toUnsigned(task.argA));
                    if (sprite == null) {
                        task.finish();
                        return;
                    } else {
                        task.sprite = new TipScreen("m_face");
                        task.sprite.loadFrames();
                        if (task.sprite == null || task.sprite.animSet == null) {
                            task.finish();
                            return;
                        }
                        BaseScreen.addWidget(task.sprite);
                        task.sprite.visible = true;
                        task.sprite.setAnimation(task.argB, 0);
                        task.sprite.pixelX = sprite.pixelX - GameData.activeCharacter.viewX + 8;
                        task.sprite.pixelY = sprite.pixelY - 32 - GameData.activeCharacter.viewY;
                        task.stepIndex = 1;
                    }
                }
                task.sprite.updateFrame();
                if (task.sprite.isFinished()) {
                    task.finish();
                    BaseScreen.removeWidget(task.sprite);
                    task.sprite.animSet = null;
                    task.sprite = null;
                }
                return;
            case 62:
                Dialog alert = Dialog.showMessage(task.text, -1L);
                alert.show();
                task.finish();
                return;
            case 48:
                task = this;
                task.finish();
                Dialog uploadDialog = Dialog.showMessage("你的成就值达到了:" + GameData.currentChapter, 3000L);
                uploadDialog.show();
                Dialog dialog = Dialog.showOptions(uploadMenuItems, (byte) 0, (byte) 1, true);
                int uploadChoice = dialog.show();
                if (uploadChoice == 1 && dialog.getSelectedLabel().equals("上传成就")) {
                    AppSettings.uploadSave(MainMIDlet.instance, GameCanvas.instance, task.name, "0110", String.valueOf(GameData.currentChapter), task.text);
                }
                return;
            case 46:
                GameCanvas.instance.scene.setParent(new MainMenuScreen());
                task.finish();
                return;
            case 10:
                switch (task.stepIndex) {
                    case 0:
                        if (task.sprite == null)
                            task.sprite = GameData.activeCharacter.findActor(task.valueG);
                        if (task.sprite == null || task.sprite.animSet == null) {
                            task.finish();
                            return;
                        }
                        task.sprite.setAnimation(task.valueH, task.argA);
                        if (task.sprite.frame == null) {
                            task.finish();
                            return;
                        }
                        if (task.valueE == 1) {
                            task.sprite.frame.setPaused(true);
                        } else {
                            task.sprite.frame.setPaused(false);
                        }
                        task.stepIndex++;
                        if (task.argA == -1) {
                            task.finish();
                            task.stepIndex++;
                        }
                        // falls through: the animation end is checked in the same step
                    case 1:
                        if (task.sprite.isFinished()) {
                            task.finish();
                            task.stepIndex++;
                            if (task.valueF != 1 && (task.sprite.frame == null || task.sprite.frame.getLoopCount() != -1))
                                task.sprite.setAnimation(task.valueI, -1);
                        }
                        return;
                }
                return;
            case 60:
                if (task.stepIndex == 0) {
                    task = this;
                    task.sprite = GameData.activeCharacter.findActor((short) task.argA);
                    if (task.sprite == null) {
                        task.finish();
                        return;
                    } else {
                        task.valueE = task.sprite.animIndex;
                        task.stepIndex++;
                        task.valueG = 0;
                        task.valueH = 0;
                    }
                }
                if (task.valueH < task.argB) {
                    task.valueG++;
                    if (task.valueG >= task.argC) {
                        task.valueG = 0;
                        if (task.sprite.frame == null)
                            task.sprite.setAnimation(task.valueE, -1);
                        else
                            task.sprite.setAnimation(-1, -1);
                        task.valueH++;
                    }
                } else {
                    task.sprite.setAnimation(task.valueE, -1);
                    task.finish();
                }
                return;
            case 5:
                if (task.stepIndex == 0) {
                    task.sprite = GameData.activeCharacter.findActor(task.valueG);
                    if (task.sprite == null) {
                        task.finish();
                        return;
                    }
                    if (task.valueH == 0) task.valueH = 4;
                    task.stepTarget = (task.valueI << 4) / task.valueH;
                    if (!task.sprite.moving)
                        task.sprite.setDirection(task.argB, true);
                    task.sprite.setLayer(task.argB);
                    task.sprite.speed = 0;
                }
                task.sprite.moveBy(task.argA, task.valueH);
                task.stepIndex++;
                if (task.stepIndex >= task.stepTarget) {
                    task.sprite.speed = 1;
                    task.finish();
                    if (!task.sprite.moving) {
                        task.sprite.setDirection(task.argB, false);
                    }
                }
                return;
            case 7:
                if (task.stepIndex == 0) {
                    if ((task.argA & 0xf) == 2) {
                        Sprite target = GameData.activeCharacter.findActor(task.valueH);
                        if (target != null) {
                            task.valueE = target.pixelX + 8 - GameCanvas.centerX;
                            task.valueF = target.pixelY - 8 - GameCanvas.centerY;
                        } else {
                            task.valueE = GameData.activeCharacter.viewX;
                            task.valueF = GameData.activeCharacter.viewY;
                        }
                    } else {
                        task.valueE = (task.valueE << 4) + 8 - GameCanvas.centerX;
                        task.valueF = (task.valueF << 4) + 8 - GameCanvas.centerY;
                    }
                    GameData.difficulty = 2;
                    if (task.valueE < 0) {
                        task.valueE = 0;
                    } else if (task.valueE + GameCanvas.canvasWidth > GameData.activeCharacter.getWidth()) {
                        task.valueE = GameData.activeCharacter.getWidth() - GameCanvas.canvasWidth;
                    }
                    if (task.valueF < 0) {
                        task.valueF = 0;
                    } else if (task.valueF + GameCanvas.canvasHeight > GameData.activeCharacter.getHeight()) {
                        task.valueF = GameData.activeCharacter.getHeight() - GameCanvas.canvasHeight;
                    }
                    task.stepIndex++;
                }
                switch (task.argA >> 4 & 0xf) {
                    case 1:
                        GameData.activeCharacter.centerOn(task.valueE, task.valueF);
                        break;
                    case 2:
                        GameData.activeCharacter.approachView(task.valueE, task.valueF, task.valueG);
                        break;
                    case 3:
                        GameData.activeCharacter.viewX = task.valueE;
                        GameData.activeCharacter.viewY = task.valueF;
                        break;
                }
                if (GameData.activeCharacter.viewY != task.valueF || GameData.activeCharacter.viewX != task.valueE)
                    return;
                if ((task.argA & 0xf) == 2 && task.argB == 1) {
                    sprite = GameData.activeCharacter.findActor(task.valueH);
                    if (sprite != null) {
                        GameData.difficulty = 1;
                        GameData.selectedSlot = task.valueH;
                    }
                }
                task.finish();
                return;
            case 9:
                if (task.valueI == -1 || task.valueI == GameData.activeCharacter.mapId) {
                    GameData.activeHeroes[0].pixelX = task.valueG << 4;
                    GameData.activeHeroes[0].pixelY = task.valueH << 4;
                } else {
                    GameData.mapWidth = task.valueI;
                    GameData.mapHeight = task.valueG;
                    GameData.viewRows = task.valueH;
                    GameCanvas.instance.scene.parent = new LoadingScreen2();
                }
                task.finish();
                return;
            case 6:
                task = this;
                task.sprite = GameData.activeCharacter.findActor((short) task.argA);
                if (task.sprite != null) {
                    task.sprite.setDirection(task.argB, false);
                    task.sprite.setLayer(task.argB);
                }
                task.finish();
                return;
            case 42:
                syncFollowers();
                return;
            case 67:
                GameData.currentChapter = (short) MathUtil.addClamped(GameData.currentChapter, task.valueG, 1000, 0);
                task.finish();
                return;
            case 68:
                task = this;
                task.finish();
                Popup uploadDialog2 = Dialog.showMessage("你的成就值达到了:" + GameData.currentChapter, 3000L);
                uploadDialog2.show();
                return;
            case 64: {
                if (task.stepIndex == 0) {
                    task.sprite = GameData.activeCharacter.findActor((short) task.argA);
                    Sprite srcSprite = GameData.activeCharacter.findActor((short) task.argB);
                    if (task.sprite != null && srcSprite != null) {
                        int tx = srcSprite.getTileX();
                        int ty = srcSprite.getTileY();
                        switch (task.valueH) {
                            case 0:
                                tx += task.valueI;
                                break;
                            case 1:
                                tx -= task.valueI;
                                break;
                            case 2:
                                ty += task.valueI;
                                break;
                            case 3:
                                ty -= task.valueI;
                                break;
                        }
                        byte[] path = GameData.activeCharacter.findPath(task.sprite.getTileX(), task.sprite.getTileY(), tx, ty);
                        if (path == null) {
                            task.sprite.pixelX = tx << 4;
                            task.sprite.pixelY = ty << 4;
                            task.sprite.setDirection(task.argC, false);
                            if (task.valueJ == 1) {
                                task.sprite.visible = false;
                                task.sprite.solid = true;
                                task.sprite.active = false;
                            }
                            task.finish();
                        } else {
                            task.children = BattleStep.fromPath(path, task.sprite, task.valueG);
                            task.stepIndex++;
                        }
                    } else {
                        task.finish();
                        return;
                    }
                    return;
                }
                boolean advanced = task.advanceQueue();
                if (advanced) {
                    task.sprite.setDirection(task.argC, false);
                    if (task.valueJ == 1) {
                        task.sprite.visible = false;
                        task.sprite.solid = true;
                        task.sprite.active = false;
                    }
                    task.finish();
                }
                break;
            }
            case 32: {
                switch (task.stepIndex) {
                    case 0:
                        task.sprite = GameData.activeCharacter.findActor(task.valueG);
                        if (task.sprite == null) {
                            task.finish();
                        } else {
                            byte[] moveData = GameData.activeCharacter.findPath(task.sprite.getTileX(), task.sprite.getTileY(), task.valueH, task.valueI);
                            if (moveData == null) {
                                task.sprite.pixelX = task.valueH << 4;
                                task.sprite.pixelY = task.valueI << 4;
                                task.sprite.setDirection(task.argA, false);
                                task.finish();
                            } else
                                task.children = BattleStep.fromPath(moveData, task.sprite, (short) task.argB);
                        }
                        if (task.isDone())
                            return;
                        task.stepIndex = 1;
                        break;
                    case 1:
                        break;
                    default:
                        task.finish();
                        return;
                }
                boolean advanced = task.advanceQueue();
                if (advanced) {
                    task.sprite.setDirection(task.argA, false);
                    task.finish();
                    return;
                }
                return;
            }
            case 8:
                sprite = GameData.activeCharacter.findActor((short) task.argA);
                if (sprite == null) {
                    task.finish();
                    return;
                }
                GameData.difficulty = 1;
                GameData.selectedSlot = (short) task.argA;
                task.finish();
                return;
            case 43: {
                if (task.stepIndex == 0) {
                    task.valueE = GameData.canAddItem(task.valueG, task.valueH) ? 1 : 0;
                    task.stepIndex++;
                }
                boolean advanced = task.waitBranch(task.valueE == 1);
                if (advanced)
                    task.finish();
                return;
            }
            case 36:
                GameData.applyEffect(task.valueG, task.argA, task.valueH);
                task.finish();
                return;
            case 53:
                if (task.stepIndex >= task.valueG) {
                    task.finish();
                    return;
                }
                task.stepIndex++;
                return;
            case 54:
                if (task.stepIndex == 0) {
                    if (task.argC <= 0) {
                        task.finish();
                        return;
                    }
                    task.sprite = GameData.activeCharacter.findActor((short) task.argA);
                    if (task.sprite == null) {
                        task.finish();
                        return;
                    } else {
                        task.stepTarget = task.argC << 2;
                        task.valueH = 0;
                    }
                }
                if (task.valueH <= 0) {
                    byte nextDirection = Sprite.nextDirection(task.sprite.layer, task.argB);
                    task.sprite.setLayer(nextDirection);
                    task.sprite.setDirection(nextDirection, false);
                    task.valueH = task.valueG;
                    task.stepIndex++;
                } else {
                    task.valueH--;
                }
                if (task.stepIndex >= task.stepTarget) {
                    task.finish();
                    return;
                }
                return;
            case 37: {
                task = this;
                if (task.stepIndex == 0) {
                    task.stepIndex++;
                    BattleStep subTask = GameData.activeCharacter.loadItem((short) task.argA);
                    if (subTask == null) {
                        task.finish();
                        return;
                    } else
                        task.children = new BattleStep[]{subTask};
                }
                boolean advanced = task.advanceQueue();
                if (advanced) {
                    task.finish();
                    return;
                }
                return;
            }
            case 41:
                task.finish();
                if (task.callback != null) {
                    task.callback.apply((Unit) task.sprite, task.callbackArgA, task.callbackArgB);
                    task.callback = null;
                    task.callbackArgA = null;
                    task.callbackArgB = null;
                }
                return;
            case 40:
                task = this;
                task.finish();
                Dialog tradeDialog = Dialog.showOptions(tradeMenuItems, (byte) 0, (byte) 1, true);
                int tradeChoice = tradeDialog.show();
                if (tradeChoice == 1) {
                    String op = tradeDialog.getSelectedLabel();
                    int canvasL = (GameCanvas.canvasWidth - GameCanvas.width) / 2;
                    int canvasT = (GameCanvas.canvasHeight - GameCanvas.height) / 2;
                    ListDialog listDialog = new ListDialog(canvasL, canvasT, GameCanvas.width, GameCanvas.height);
                    if (op.equals("购买")) {
                        if (tradeItems == null || tradeItems.length == 0)
                            return;
                        BuyAction buyAction = new BuyAction(tradeItems);
                        listDialog.addPage(buyAction);
                    } else {
                        if (!op.equals("卖出"))
                            return;
                        SellAction sellAction = new SellAction();
                        listDialog.addPage(sellAction);
                    }
                    listDialog.show();
                }
                tradeItems = null;
                return;
            case 15:
                task.finish();
                if (task.sprite == null) {
                    task.sprite = GameData.findActiveHero(task.valueG);
                    if (task.sprite == null)
                        task.sprite = GameData.findHero(task.valueG);
                    if (task.sprite == null)
                        return;
                }
                ((Unit) task.sprite).playAction(task.argB, task.argA, task.valueH);
                return;
            case 69:
                task.finish();
                boolean hasRoom = GameData.canAddItem(task.valueG, -task.valueH);
                if (!hasRoom) {
                    Dialog insufDialog = Dialog.showMessage("数量不足!", 3000L);
                    insufDialog.show();
                    return;
                }
                boolean bagSpace = GameData.canAddItem(task.valueI, task.valueJ);
                if (!bagSpace) {
                    Dialog fullDialog = Dialog.showMessage("背包已满!", 3000L);
                    fullDialog.show();
                    return;
                }
                GameData.canUseItem(task.valueG, task.valueH);
                GameData.countItem(task.valueI, task.valueJ);
                Dialog doneDialog = Dialog.showMessage("交易成功!", 3000L);
                doneDialog.show();
                return;
            case 38: {
                task = this;
                if (task.stepIndex == 0 && !GameData.isFullVersion() && task.argA == 1) {
                    Dialog unlockDialog = Dialog.showMessage("习得万能钥匙技能,可以无限次开启珍贵宝箱", 3000L);
                    unlockDialog.show();
                    Dialog choiceDialog = Dialog.showOptions(unlockMenuItems, (byte) 0, (byte) 1, false);
                    int result = choiceDialog.show();
                    if (result != 1) {
                        task.finish();
                        return;
                    }
                    String userChoice = choiceDialog.getSelectedLabel();
                    if (!userChoice.equals("开启!")) {
                        task.finish();
                        return;
                    }
                    int price = 200;
                    AppSettings.pending = null;
                    boolean paid = AppSettings.purchase(MainMIDlet.instance, GameCanvas.instance, "习得万能钥匙技能", "0110", String.valueOf(9), "0", price, false);
                    if (paid) {
                        GameData.setFullVersion(true);
                        GameData.countItem(1001, 2);
                        AppSettings.recordPurchase(String.valueOf(9), 0);
                        GameData.saveSettings();
                        Dialog buyDialog = Dialog.showMessage("谢谢您的支持,已成功习得万能钥匙技能", 3000L);
                        buyDialog.show();
                    }
                }
                if (task.stepIndex == 0) {
                    BaseEffect boxItem = GameData.getItem(task.valueG);
                    task.children = new BattleStep[4];
                    task.children[0] = new ScriptTask(10);
                    task.children[0].valueG = GameData.selectedIndex;
                    task.children[0].valueH = 2;
                    task.children[0].argA = 0;
                    task.children[0].valueI = 1;
                    task.children[1] = new ScriptTask(36);
                    task.children[1].valueG = task.valueG;
                    task.children[1].argA = 0;
                    task.children[1].valueH = task.valueH;
                    task.children[2] = new ScriptTask(26);
                    StringBuffer sb = new StringBuffer();
                    if (task.valueG == -1) {
                        sb.append(GameData.languageNames[31]).append(GameData.languageNames[32]).append(task.valueH);
                    } else if (boxItem == null) {
                        sb.append(GameData.languageNames[3]);
                    } else {
                        sb.append(GameData.languageNames[31]).append(boxItem.name).append(task.valueH).append(GameData.languageNames[40]);
                    }
                    task.children[2].text = sb.toString();
                    task.children[2].argA = 0;
                    task.children[3] = new ScriptTask(14);
                    task.children[3].valueG = GameData.selectedIndex;
                    task.children[3].argA = 1;
                    task.children[3].argB = 0;
                    task.children[3].argC = 0;
                    task.children[3].valueH = -1;
                    task.children[3].valueI = -1;
                    task.stepIndex++;
                }
                boolean advanced = task.advanceQueue();
                if (advanced)
                    task.finish();
                return;
            }
            case 39:
                if (task.stepIndex == 0) {
                    task.sprite = new TipScreen(task.text);
                    task.sprite.loadFrames();
                    task.sprite.setAnimation(task.argA, task.argB);
                    if (task.sprite == null || task.sprite.frame == null) {
                        task.finish();
                        return;
                    }
                    BaseScreen.addWidget(task.sprite);
                    task.sprite.visible = true;
                    if (task.argC == 0) {
                        if (GameData.activeCharacter == null) {
                            task.finish();
                            return;
                        }
                        task.sprite.pixelX = task.valueH - GameData.activeCharacter.viewX;
                        task.sprite.pixelY = task.valueI - GameData.activeCharacter.viewY;
                    } else if (task.argC == 1) {
                        task.sprite.pixelX = task.valueH;
                        task.sprite.pixelY = task.valueI;
                    }
                    task.stepIndex++;
                    return;
                }
                task.sprite.updateFrame();
                if (task.sprite.isFinished()) {
                    task.finish();
                    BaseScreen.removeWidget(task.sprite);
                    task.sprite.animSet = null;
                    task.sprite = null;
                }
                return;
            case 70:
                task = this;
                task.finish();
                Dialog saveDialog = Dialog.showOptions(saveMenuItems, (byte) 0, (byte) 1, true);
                int saveResult = saveDialog.show();
                if (saveResult == 1) {
                    String op = saveDialog.getSelectedLabel();
                    if (op.equals("存档")) {
                        int canvasL = (GameCanvas.canvasWidth - GameCanvas.width) / 2;
                        int canvasT = (GameCanvas.canvasHeight - GameCanvas.height) / 2;
                        ListDialog archiveDialog = new ListDialog(canvasL, canvasT, GameCanvas.width, GameCanvas.height);
                        ArchiveAction archiveAction = new ArchiveAction();
                        archiveDialog.addPage(archiveAction);
                        archiveDialog.show();
                    }
                }
                return;
            default:
                task.finish();
                return;
        }
    }

    private void runChildren() {
        switch (stepIndex) {
            case 0:
                if (children == null || children.length == 0) {
                    finish();
                    return;
                }
                for (int i = 0; i < children.length; i++) {
                    children[i].execute();
                }
                for (int i = 0; i < children.length; i++) {
                    if (!children[i].isDone()) return;
                }
                finish();
                stepIndex++;
                return;
        }
    }

    private static boolean uploadArchive() {
        String[] settings = AppSettings.loadCredentials();
        if (settings.length < 4 || settings[0] == null || settings[1] == null || settings[3] == null)
            return false;
        GameData.saveCurrentProfile();
        byte[] archiveData = buildArchiveData();
        if (archiveData == null)
            return false;
        String uploadUrl = sns.ProfileLink.property(MainMIDlet.instance, "Store-URL", "http://203.0.113.10") + "/gs/upstore.do" +
                "?gamecode=0110" +
                "&saveid=" + "swd3" +
                "&u=" + settings[0] +
                "&p=" + settings[1];
        Hashtable headers = new Hashtable();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        HttpRequest request = new HttpRequest(uploadUrl, "POST", archiveData, headers);
        Hashtable response = null;
        try {
            response = HttpRequest.send(request, settings[3].equals("true"), null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (response != null && response.containsKey("respCode")) {
            try {
                if (Integer.parseInt(response.get("respCode").toString()) == 200)
                    return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    private static byte[] buildArchiveData() {
        SaveSlot slot = new SaveSlot();
        slot.captureGameState();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeByte(GameData.getTierOne());
            dos.writeByte(GameData.getTierTwo());
            dos.writeBoolean(GameData.isPurchased());
            dos.writeBoolean(GameData.isPaid());
            byte[] legacy = slot.serializeLegacy();
            dos.write(legacy); //等同ByteArrayOutputStream写入byte[]的方法{write(byte b[]); -> {write(byte b[], 0, b.length)}}
            return baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            MathUtil.closeQuietly(baos);
            MathUtil.closeQuietly(dos);
        }
    }

    private boolean waitBranch(boolean flag) {
        if (children == null || children.length != 2)
            return true;
        int i = 0;
        while (i < children.length) {
            if (children[i].type == 19 && flag) {
                children[i].execute();
                return children[i].isDone();
            }
            if (children[i].type == 20 && !flag) {
                children[i].execute();
                return children[i].isDone();
            }
            i++;
        }
        return true;
    }

    private void syncFollowers() {
        finish();
        if (GameData.musicEnabled = argA == 1) {
            for (int i = 1; i < GameData.activeHeroes.length; i++) {
                GameData.activeHeroes[i].pixelX = GameData.activeHeroes[0].pixelX;
                GameData.activeHeroes[i].pixelY = GameData.activeHeroes[0].pixelY;
                GameData.activeHeroes[i].setDirection(GameData.activeHeroes[0].layer, false);
            }

        }
    }

    private void placeItemAndSync() {
        Unit hero;
        finish();
        if ((hero = GameData.findHero((short) argA)) == null)
            return;
        switch (argB) {
            case 0:
                GameData.activateHero(hero);
                break;
            case 1:
                GameData.deactivateHero(hero);
                break;
            default:
                return;
        }
        for (int i = 1; i < GameData.activeHeroes.length; i++) {
            GameData.activeHeroes[i].pixelX = GameData.activeHeroes[0].getTileX() << 4;
            GameData.activeHeroes[i].pixelY = GameData.activeHeroes[0].getTileY() << 4;
            GameData.activeHeroes[i].setDirection(GameData.activeHeroes[0].layer, false);
        }

    }

    private void selectSubTask() {
        if (stepIndex == 0) {
            if (children == null || children.length <= 0) {
                finish();
                return;
            }
            String[] items = new String[children.length];
            for (int i = 0; i < children.length; i++)
                items[i] = children[i].text;

            Dialog dialog = Dialog.showOptions(items, (byte) 0, (byte) 4, false);
            dialog.show();
            int index = dialog.getSelectedIndex();
            if (children != null && children.length > 0) {
                if (index < 0 || index >= children.length)
                    children = null;
                else
                    children = children[index].children;
            }
            stepIndex++;
        }
        if (advanceQueue()) {
            finish();
            stepIndex++;
        }
    }

    private boolean advanceQueue() {
        if (children == null || children.length == 0)
            return true;
        if (childIndex >= children.length)
            return true;
        BattleStep current = children[childIndex];
        if (current == null) {
            childIndex++;
            return false;
        }
        current.execute();
        if (current.isDone()) {
            childIndex++;
            if (childIndex >= children.length)
                return true;
        }
        return false;
    }

    static {
        saveMenuItems = new String[]{"存档", "返回"};
        uploadMenuItems = new String[]{"上传成就", "不用了"};
        tradeMenuItems = new String[]{"购买", "卖出", "离开"};
        unlockMenuItems = new String[]{"开启!", "不用了"};
    }
}
