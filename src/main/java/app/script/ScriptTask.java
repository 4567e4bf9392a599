/*
 * Runs one step of a scripted map event each time execute() is called, choosing its behaviour from
 * the numeric type inherited from BattleStep and reading its parameters from the argA–argC,
 * valueE–valueJ, text and name fields. Steps that span several ticks keep their progress in
 * stepIndex and stepTarget and call finish() once complete. Compound steps drive nested steps
 * through advanceQueue (one child at a time), runChildren (all at once), waitBranch (one of two
 * branches) or selectSubTask (a player-chosen list). The steps read and change shared state in
 * GameData, the map engine's actors and view, and the canvas scene. Some steps open dialogs and
 * read the player's choice in the same call, and one serializes a save with buildArchiveData and
 * posts it through uploadArchive.
 */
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

/**
 * A single script instruction; callers must keep calling execute() on later ticks until isDone()
 * reports true, because most movement, animation and camera types only make partial progress per
 * call.
 */
public final class ScriptTask extends BattleStep {

    /**
     * Filled by the static initializer below; execute() compares getSelectedLabel() against these
     * exact strings, so a label changed here must also be changed in the matching equals check.
     */
    private static String[] saveMenuItems;
    private static String[] uploadMenuItems;
    private static String[] tradeMenuItems;
    private static String[] unlockMenuItems;

    /**
     * The type chosen here is the only thing that selects a branch in execute(); unknown types hit
     * the default branch and finish on their first call.
     */
    public ScriptTask(int type) {
        super(type);
    }

    /**
     * Many one-shot cases call finish() before their real work, so the state changes that follow
     * still happen in this same call and the step reads as done right after it.
     */
    public final void execute() {
        // Finished steps do nothing when called again, which is what lets runChildren keep calling
        // every child each tick without repeating one that is already done.
        if (isDone()) return;
        Sprite actor;
        switch (type) {
            case 63:
                finish();
                // Only a valueE of exactly 1 grants the flag; any other value clears it.
                GameData.licensed = valueE == 1;
                return;
            case 66:
                // Until this task is the running script, it only registers itself as
                // GameData.taskScript and finishes; when it is the running script it steps its
                // children one by one through advanceQueue.
                if (GameData.runningScript != this) {
                    GameData.taskScript = this;
                    finish();
                    return;
                }
                if (advanceQueue())
                    finish();
                return;
            case 51:
                finish();
                GameData.blackScreen = true;
                return;
            case 56:
                finish();
                GameData.flashCount = 0;
                return;
            case 52:
                finish();
                GameData.blackScreen = false;
                return;
            case 24:
                finish();
                // Clearing runningScript is how a script ends itself.
                GameData.runningScript = null;
                return;
            case 58:
                finish();
                GameData.shakeCount = 0;
                return;
            case 61:
                finish();
                return;
            case 55:
                finish();
                // Flash parameters: argA is the interval, argB the count and valueE the colour;
                // type 56 above stops a flash by zeroing the count.
                GameData.flashInterval = argA;
                GameData.flashCount = argB;
                GameData.flashColor = valueE;
                return;
            case 50: {
                finish();
                // Credentials are loaded right after this setup call, and an upload is tried only
                // when entry 2 exists and is not blank; for example, a two-entry result sets
                // hasPhone to false and shows the not-logged-in message for 3000 ms.
                AppSettings.init(MainMIDlet.instance, GameCanvas.instance, "0110");
                boolean hasPhone = true;
                String[] settings = AppSettings.loadCredentials();
                if (settings.length < 3 || settings[2] == null || settings[2].trim().length() == 0)
                    hasPhone = false;
                String uploadMsg = null;
                if (hasPhone) {
                    uploadMsg = uploadArchive() ? "上传存档成功!" : "上传存档失败!";
                } else {
                    uploadMsg = "未登陆,上传存档失败!";
                }
                Dialog.showMessage(uploadMsg, 3000L).show();
                return;
            }
            case 57:
                finish();
                // Shake uses argA as interval, argB as count and argC as strength; type 58 above
                // stops it by zeroing the count.
                GameData.shakeInterval = argA;
                GameData.shakeCount = argB;
                GameData.shakeStrength = argC;
                return;
            // These types only run their children in sequence; types 19 and 20 are also the branch
            // bodies that waitBranch chooses between.
            case 4:
            case 18:
            case 19:
            case 20:
                if (advanceQueue())
                    finish();
                return;
            case 1: {
                Actor portrait = null;
                // The portrait is taken from the shared cache under the key "head_r" plus argA; on
                // a miss it is loaded and cached so later dialogs reuse it. If loading fails, the
                // dialog is shown with no portrait.
                ImageCache img = GameData.findCachedAnimSet("head_r" + argA);
                if (img == null) {
                    img = ImageCache.load("head_r" + argA);
                    if (img != null)
                        GameData.cacheAnimSet(img);
                }
                if (img != null)
                    portrait = img.getAnimation(argC);
                // With valueG 0, the speaker name is copied from map actor valueH into this task's
                // name field; any other valueG keeps the name the script supplied.
                if (valueG == 0) {
                    actor = GameData.mapEngine.findActor(valueH);
                    if (actor != null)
                        name = actor.name;
                }
                Dialog dialog = Dialog.create(text, name, portrait, argB);
                dialog.show();
                finish();
                return;
            }
            case 2:
                selectSubTask();
                return;
            case 17:
                runChildren();
                return;
            case 34:
                GameData.playMusic(argA, argB);
                finish();
                return;
            case 16:
                // Conditional block: stepIndex 0 evaluates the test once, and stepIndex 1 then
                // runs the children on later ticks. A false test finishes the step, so the
                // children never run.
                int left;
                switch (stepIndex) {
                    case 0:
                        int comparison = argC;
                        int rhs = valueE;
                        left = -1;
                        // argA picks the left operand: 0 reads flag argB through
                        // MathUtil.toUnsigned, 1 reads stat argB of the sprite, and any other
                        // value leaves left at -1.
                        switch (argA) {
                            case 0:
                                left = MathUtil.toUnsigned(GameData.getFlag(argB));
                                break;
                            case 1:
                                if (sprite == null) {
                                    finish();
                                    return;
                                }
                                left = ((Unit) sprite).getStat(argB);
                                break;
                        }
                        boolean result = false;
                        // argC picks the test: 0 is greater-than, 1 is equal and 2 is less-than;
                        // other codes stay false. For example, a flag value of 3 with argC 0 and
                        // valueE 2 passes, since 3 > 2.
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
                            finish();
                            return;
                        }
                        stepIndex = 1;
                        return;
                    case 1:
                        if (advanceQueue())
                            finish();
                        return;
                }
                return;
            case 26:
                Popup popup;
                // argA 0 shows the text with a 4000 ms duration and argA 1 passes -1 as the
                // duration; any other argA shows nothing and only finishes.
                switch (argA) {
                    case 0:
                        popup = Dialog.showMessage(text, 4000L);
                        break;
                    case 1:
                        popup = Dialog.showMessage(text, -1L);
                        break;
                    default:
                        finish();
                        popup = null;
                        break;
                }
                if (popup != null)
                    popup.show();
                finish();
                return;
            case 27: {
                if (advanceQueue())
                    finish();
                return;
            }
            case 28:
                finish();
                // Ends this step together with its parent and its grandparent, so this type must
                // sit at least two levels deep or the chained parent access throws a
                // NullPointerException.
                parent.finish();
                parent.parent.finish();
                return;
            case 31:
                // The battle scene is scheduled only on the first call and receives this task.
                // This method never calls finish() for this type, so the step stays pending
                // afterwards.
                if (stepIndex == 0) {
                    GameCanvas.instance.scene.nextScene = BattleScreen2.createForStage(this);
                    stepIndex++;
                }
                return;
            case 14:
                finish();
                // Updates the map object valueG; a missing object ends the step with no change.
                Monster npc = GameData.mapEngine.findObjectById(valueG);
                if (npc == null)
                    return;
                // argA is a bit set: bit 0 is visible, bit 1 passable and bit 2 active. For
                // example, argA 5 (binary 101) gives visible, not passable and active.
                npc.visible = (argA & 1) != 0;
                npc.passable = (argA >> 1 & 1) != 0;
                npc.active = (argA >> 2 & 1) != 0;
                // A non-empty text that is not already the end of the image name replaces the
                // image; the old frames are released first so the visibility check below reloads
                // frames for the new image.
                if (text != null && npc.imageName != null && !npc.imageName.endsWith(text) && !text.equals("")) {
                    npc.release();
                    npc.imageName = text;
                }
                if (npc.visible && npc.animSet == null) {
                    npc.loadFrames();
                    npc.setAnimation(npc.animIndex, -1);
                } else if (!npc.visible) {
                    npc.release();
                }
                // -1 leaves a coordinate unchanged; other values are tiles shifted left by 4, so
                // tile 3 becomes pixel 48.
                if (valueH != -1) npc.pixelX = valueH << 4;
                if (valueI != -1) npc.pixelY = valueI << 4;
                // argB 4 keeps the current frame and argC 2 keeps the current AI mode; only AI
                // mode 1 also takes a range from valueE and valueF.
                if (argB != 4) npc.setFrame(argB);
                if (argC != 2) {
                    npc.setAiMode(argC);
                    if (argC == 1) {
                        npc.setRangeX((short) valueE);
                        npc.setRangeY((short) valueF);
                    }
                }
                return;
            case 29:
                // Glides the already assigned sprite toward pixel (valueH, valueI) by valueG per
                // tick through MathUtil.approach. It finishes only on exact arrival, and argA 1
                // then hides the sprite and removes its widget.
                if (stepIndex == 0) {
                    sprite.visible = true;
                    stepIndex++;
                }
                sprite.pixelX = MathUtil.approach(sprite.pixelX, valueH, valueG);
                sprite.pixelY = MathUtil.approach(sprite.pixelY, valueI, valueG);
                if (sprite.pixelX == valueH && sprite.pixelY == valueI) {
                    if (argA == 1) {
                        sprite.visible = false;
                        BaseScreen.removeWidget(sprite);
                    }
                    finish();
                }
                return;
            case 12:
                GameData.countItem(argA, argB);
                finish();
                return;
            case 35:
                changeParty();
                return;
            case 65:
                // Shows the face animation argB over actor argA. The position is converted to
                // screen space by subtracting the view offset, placing it 8 px right of and 32 px
                // above the actor.
                if (stepIndex == 0) {
                    actor = GameData.mapEngine.findActor(MathUtil.toUnsigned(argA));
                    if (actor == null) {
                        finish();
                        return;
                    } else {
                        sprite = new TipScreen("m_face");
                        sprite.loadFrames();
                        if (sprite == null || sprite.animSet == null) {
                            finish();
                            return;
                        }
                        BaseScreen.addWidget(sprite);
                        sprite.visible = true;
                        sprite.setAnimation(argB, 0);
                        sprite.pixelX = actor.pixelX - GameData.mapEngine.viewX + 8;
                        sprite.pixelY = actor.pixelY - 32 - GameData.mapEngine.viewY;
                        stepIndex = 1;
                    }
                }
                // Runs every tick after setup; once the animation finishes, the widget is removed
                // and both references are dropped so this task no longer holds the temporary
                // sprite.
                sprite.updateFrame();
                if (sprite.isFinished()) {
                    finish();
                    BaseScreen.removeWidget(sprite);
                    sprite.animSet = null;
                    sprite = null;
                }
                return;
            case 62:
                Dialog.showMessage(text, -1L).show();
                finish();
                return;
            case 48:
                finish();
                // The upload happens only if the option dialog returns 1 and the chosen label is
                // the first upload menu item; the name and text fields are passed along with the
                // current points.
                Dialog.showMessage("你的成就值达到了:" + GameData.achievementPoints, 3000L).show();
                Dialog dialog = Dialog.showOptions(uploadMenuItems, (byte) 0, (byte) 1, true);
                if (dialog.show() == 1 && dialog.getSelectedLabel().equals("上传成就")) {
                    AppSettings.uploadSave(MainMIDlet.instance, GameCanvas.instance, name, "0110", String.valueOf(GameData.achievementPoints), text);
                }
                return;
            case 46:
                GameCanvas.instance.scene.setNextScene(new MainMenuScreen());
                finish();
                return;
            case 10:
                // Plays animation valueH with argA on the preset sprite, or on actor valueG when
                // none is set; a missing actor, animation set or frame ends the step. valueE 1
                // starts the frame paused.
                switch (stepIndex) {
                    case 0:
                        if (sprite == null)
                            sprite = GameData.mapEngine.findActor(valueG);
                        if (sprite == null || sprite.animSet == null) {
                            finish();
                            return;
                        }
                        sprite.setAnimation(valueH, argA);
                        if (sprite.frame == null) {
                            finish();
                            return;
                        }
                        if (valueE == 1) {
                            sprite.frame.setPaused(true);
                        } else {
                            sprite.frame.setPaused(false);
                        }
                        stepIndex++;
                        // argA -1 does not wait for the animation to end: the step finishes at
                        // once and stepIndex moves past the wait state.
                        if (argA == -1) {
                            finish();
                            stepIndex++;
                        }
                        // falls through: the animation end is checked in the same step
                    case 1:
                        // When the animation ends, valueI is played as a follow-up unless valueF
                        // is 1 or the frame reports a loop count of -1.
                        if (sprite.isFinished()) {
                            finish();
                            stepIndex++;
                            if (valueF != 1 && (sprite.frame == null || sprite.frame.getLoopCount() != -1))
                                sprite.setAnimation(valueI, -1);
                        }
                        return;
                }
                return;
            case 60:
                // Blink effect: valueE saves the actor's original animation, valueG counts ticks
                // and valueH counts toggles. These fields are reused as counters, so the script's
                // own values for them are overwritten.
                if (stepIndex == 0) {
                    sprite = GameData.mapEngine.findActor(argA);
                    if (sprite == null) {
                        finish();
                        return;
                    } else {
                        valueE = sprite.animIndex;
                        stepIndex++;
                        valueG = 0;
                        valueH = 0;
                    }
                }
                // Every argC ticks the animation toggles: it restores valueE when the frame is
                // null and otherwise calls setAnimation(-1, -1). With argB 4 and argC 3, toggles
                // happen on ticks 3, 6, 9 and 12, and tick 13 restores the original and finishes.
                if (valueH < argB) {
                    valueG++;
                    if (valueG >= argC) {
                        valueG = 0;
                        if (sprite.frame == null)
                            sprite.setAnimation(valueE, -1);
                        else
                            sprite.setAnimation(-1, -1);
                        valueH++;
                    }
                } else {
                    sprite.setAnimation(valueE, -1);
                    finish();
                }
                return;
            case 5:
                // Walk: a speed valueH of 0 is treated as 4, and the tick count is valueI times 16
                // divided by the speed. For example, valueI 3 with speed 4 gives 48 / 4 = 12 calls
                // to moveBy.
                if (stepIndex == 0) {
                    sprite = GameData.mapEngine.findActor(valueG);
                    if (sprite == null) {
                        finish();
                        return;
                    }
                    if (valueH == 0) valueH = 4;
                    stepTarget = (valueI << 4) / valueH;
                    // The direction call gets true only when the actor is not already moving, and
                    // speed stays 0 during the scripted walk; both are undone when stepTarget is
                    // reached.
                    if (!sprite.moving)
                        sprite.setDirection(argB, true);
                    sprite.setFacing(argB);
                    sprite.speed = 0;
                }
                sprite.moveBy(argA, valueH);
                stepIndex++;
                if (stepIndex >= stepTarget) {
                    sprite.speed = 1;
                    finish();
                    if (!sprite.moving) {
                        sprite.setDirection(argB, false);
                    }
                }
                return;
            case 7:
                // Camera move. The target view origin is computed once. With low nibble 2 of argA,
                // it centres on actor valueH (falling back to the current view when the actor is
                // missing); otherwise valueE/valueF are tiles, so tile 10 with centerX 120 gives
                // 160 + 8 - 120 = 48.
                if (stepIndex == 0) {
                    if ((argA & 0xf) == 2) {
                        Sprite target = GameData.mapEngine.findActor(valueH);
                        if (target != null) {
                            valueE = target.pixelX + 8 - GameCanvas.centerX;
                            valueF = target.pixelY - 8 - GameCanvas.centerY;
                        } else {
                            valueE = GameData.mapEngine.viewX;
                            valueF = GameData.mapEngine.viewY;
                        }
                    } else {
                        valueE = (valueE << 4) + 8 - GameCanvas.centerX;
                        valueF = (valueF << 4) + 8 - GameCanvas.centerY;
                    }
                    GameData.cameraMode = 2;
                    // The target is clamped so the view stays inside the map: negative origins
                    // become 0, and origins that would pass the right or bottom edge are pulled
                    // back by the canvas size.
                    if (valueE < 0) {
                        valueE = 0;
                    } else if (valueE + GameCanvas.canvasWidth > GameData.mapEngine.getWidth()) {
                        valueE = GameData.mapEngine.getWidth() - GameCanvas.canvasWidth;
                    }
                    if (valueF < 0) {
                        valueF = 0;
                    } else if (valueF + GameCanvas.canvasHeight > GameData.mapEngine.getHeight()) {
                        valueF = GameData.mapEngine.getHeight() - GameCanvas.canvasHeight;
                    }
                    stepIndex++;
                }
                // The high nibble of argA chooses how the view moves: 1 centerOn, 2 approachView
                // stepping by valueG, 3 a direct jump. For any other mode the view is not moved
                // here, and the step finishes only if the view already equals the target.
                switch (argA >> 4 & 0xf) {
                    case 1:
                        GameData.mapEngine.centerOn(valueE, valueF);
                        break;
                    case 2:
                        GameData.mapEngine.approachView(valueE, valueF, valueG);
                        break;
                    case 3:
                        GameData.mapEngine.viewX = valueE;
                        GameData.mapEngine.viewY = valueF;
                        break;
                }
                if (GameData.mapEngine.viewY != valueF || GameData.mapEngine.viewX != valueE)
                    return;
                // After arrival, actor targeting with argB 1 switches the camera to follow that
                // actor (mode 1).
                if ((argA & 0xf) == 2 && argB == 1) {
                    actor = GameData.mapEngine.findActor(valueH);
                    if (actor != null) {
                        GameData.cameraMode = 1;
                        GameData.cameraTargetId = valueH;
                    }
                }
                finish();
                return;
            case 9:
                // A valueI of -1 or the current map id only moves the lead hero to tile (valueG,
                // valueH); any other map is stored as the entry point and a loading scene is
                // scheduled to switch maps.
                if (valueI == -1 || valueI == GameData.mapEngine.mapId) {
                    GameData.activeHeroes[0].pixelX = valueG << 4;
                    GameData.activeHeroes[0].pixelY = valueH << 4;
                } else {
                    GameData.entryMapId = valueI;
                    GameData.entryTileX = valueG;
                    GameData.entryTileY = valueH;
                    GameCanvas.instance.scene.nextScene = new LoadingScreen2();
                }
                finish();
                return;
            case 6:
                sprite = GameData.mapEngine.findActor(argA);
                if (sprite != null) {
                    sprite.setDirection(argB, false);
                    sprite.setFacing(argB);
                }
                finish();
                return;
            case 42:
                syncFollowers();
                return;
            case 67:
                // Adds valueG to the achievement points through MathUtil.addClamped with bounds
                // 1000 and 0, then narrows the result to short for storage.
                GameData.achievementPoints = (short) MathUtil.addClamped(GameData.achievementPoints, valueG, 1000, 0);
                finish();
                return;
            case 68:
                finish();
                Dialog.showMessage("你的成就值达到了:" + GameData.achievementPoints, 3000L).show();
                return;
            case 64: {
                // Moves actor argA to a tile next to actor argB. valueH picks the side (0 +x, 1
                // -x, 2 +y, 3 -y) and valueI the distance; for example, a source at (5,7) with
                // valueH 3 and valueI 2 targets (5,5).
                if (stepIndex == 0) {
                    sprite = GameData.mapEngine.findActor(argA);
                    Sprite srcSprite = GameData.mapEngine.findActor(argB);
                    if (sprite != null && srcSprite != null) {
                        int tx = srcSprite.getTileX();
                        int ty = srcSprite.getTileY();
                        switch (valueH) {
                            case 0:
                                tx += valueI;
                                break;
                            case 1:
                                tx -= valueI;
                                break;
                            case 2:
                                ty += valueI;
                                break;
                            case 3:
                                ty -= valueI;
                                break;
                        }
                        byte[] path = GameData.mapEngine.findPath(sprite.getTileX(), sprite.getTileY(), tx, ty);
                        // With no path, the actor is placed on the target tile at once; otherwise
                        // BattleStep.fromPath builds walk steps from the path, using valueG, and
                        // those steps run one per tick through advanceQueue.
                        if (path == null) {
                            sprite.pixelX = tx << 4;
                            sprite.pixelY = ty << 4;
                            sprite.setDirection(argC, false);
                            // valueJ 1 hides the actor after it arrives and makes it passable and
                            // inactive; argC sets its final direction in both the path and no-path
                            // cases.
                            if (valueJ == 1) {
                                sprite.visible = false;
                                sprite.passable = true;
                                sprite.active = false;
                            }
                            finish();
                        } else {
                            children = BattleStep.fromPath(path, sprite, valueG);
                            stepIndex++;
                        }
                    } else {
                        finish();
                        return;
                    }
                    return;
                }
                if (advanceQueue()) {
                    sprite.setDirection(argC, false);
                    if (valueJ == 1) {
                        sprite.visible = false;
                        sprite.passable = true;
                        sprite.active = false;
                    }
                    finish();
                }
                break;
            }
            case 32: {
                // Walks actor valueG to the absolute tile (valueH, valueI), passing argB to
                // fromPath. Unlike type 64, the first child starts in the same call that builds
                // the path, because this case breaks into advanceQueue instead of returning.
                switch (stepIndex) {
                    case 0:
                        sprite = GameData.mapEngine.findActor(valueG);
                        if (sprite == null) {
                            finish();
                        } else {
                            byte[] moveData = GameData.mapEngine.findPath(sprite.getTileX(), sprite.getTileY(), valueH, valueI);
                            if (moveData == null) {
                                sprite.pixelX = valueH << 4;
                                sprite.pixelY = valueI << 4;
                                sprite.setDirection(argA, false);
                                finish();
                            } else
                                children = BattleStep.fromPath(moveData, sprite, argB);
                        }
                        if (isDone())
                            return;
                        stepIndex = 1;
                        break;
                    case 1:
                        break;
                    default:
                        finish();
                        return;
                }
                if (advanceQueue()) {
                    sprite.setDirection(argA, false);
                    finish();
                    return;
                }
                return;
            }
            case 8:
                actor = GameData.mapEngine.findActor(argA);
                if (actor == null) {
                    finish();
                    return;
                }
                // Camera mode 1 makes the view follow cameraTargetId; a missing actor leaves the
                // camera as it was.
                GameData.cameraMode = 1;
                GameData.cameraTargetId = argA;
                finish();
                return;
            case 43: {
                // The item check runs once and its result is cached in valueE, so the chosen
                // branch stays fixed even if the inventory changes while the branch is still
                // running.
                if (stepIndex == 0) {
                    valueE = GameData.canAddItem(valueG, valueH) ? 1 : 0;
                    stepIndex++;
                }
                if (waitBranch(valueE == 1))
                    finish();
                return;
            }
            case 36:
                GameData.changeHolding(valueG, argA, valueH);
                finish();
                return;
            case 53:
                // Wait: each call adds one to stepIndex until it reaches valueG; valueG 3 finishes
                // on the fourth call, and zero or negative values finish on the first.
                if (stepIndex >= valueG) {
                    finish();
                    return;
                }
                stepIndex++;
                return;
            case 54:
                // Spin: argC of zero or less does nothing; otherwise stepTarget is argC times 4
                // turns, so argC 2 means 8 turns.
                if (stepIndex == 0) {
                    if (argC <= 0) {
                        finish();
                        return;
                    }
                    sprite = GameData.mapEngine.findActor(argA);
                    if (sprite == null) {
                        finish();
                        return;
                    } else {
                        stepTarget = argC << 2;
                        valueH = 0;
                    }
                }
                // Each turn rotates the facing through Sprite.nextDirection with argB and reloads
                // the countdown from valueG, so turns are valueG + 1 calls apart; the step ends on
                // the call that makes the last turn.
                if (valueH <= 0) {
                    byte nextDirection = Sprite.nextDirection(sprite.facing, argB);
                    sprite.setFacing(nextDirection);
                    sprite.setDirection(nextDirection, false);
                    valueH = valueG;
                    stepIndex++;
                } else {
                    valueH--;
                }
                if (stepIndex >= stepTarget) {
                    finish();
                    return;
                }
                return;
            case 37: {
                // stepIndex is raised before the script is loaded, so a failed load is not
                // retried, and a successful load becomes the only child run to completion.
                if (stepIndex == 0) {
                    stepIndex++;
                    BattleStep subTask = GameData.mapEngine.loadScript(argA);
                    if (subTask == null) {
                        finish();
                        return;
                    } else
                        children = new BattleStep[]{subTask};
                }
                if (advanceQueue()) {
                    finish();
                    return;
                }
                return;
            }
            case 41:
                // The pending effect is applied at most once; clearing it and its targets
                // afterwards stops a repeated call from applying it again. The sprite must be a
                // Unit for the cast.
                finish();
                if (effect != null) {
                    effect.apply((Unit) sprite, effectTarget, effectTargets);
                    effect = null;
                    effectTarget = null;
                    effectTargets = null;
                }
                return;
            case 40:
                // Trade menu. The list dialog is centred by splitting the spare canvas space, so a
                // canvasWidth of 240 with width 176 gives a left edge of 32.
                finish();
                Dialog tradeDialog = Dialog.showOptions(tradeMenuItems, (byte) 0, (byte) 1, true);
                if (tradeDialog.show() == 1) {
                    String op = tradeDialog.getSelectedLabel();
                    int canvasL = (GameCanvas.canvasWidth - GameCanvas.width) / 2;
                    int canvasT = (GameCanvas.canvasHeight - GameCanvas.height) / 2;
                    ListDialog listDialog = new ListDialog(canvasL, canvasT, GameCanvas.width, GameCanvas.height);
                    if (op.equals("购买")) {
                        // Buying needs a non-empty tradeItems; this return and the one for any
                        // label other than sell skip the reset of tradeItems below.
                        if (tradeItems == null || tradeItems.length == 0)
                            return;
                        listDialog.addPage(new BuyAction(tradeItems));
                    } else {
                        if (!op.equals("卖出"))
                            return;
                        listDialog.addPage(new SellAction());
                    }
                    listDialog.show();
                }
                tradeItems = null;
                return;
            case 15:
                // Uses the preset sprite if any; otherwise it looks up hero valueG among the
                // active heroes, then among all heroes, and ends silently if none is found.
                finish();
                if (sprite == null) {
                    sprite = GameData.findActiveHero(valueG);
                    if (sprite == null)
                        sprite = GameData.findHero(valueG);
                    if (sprite == null)
                        return;
                }
                ((Unit) sprite).changeStat(argB, argA, valueH);
                return;
            case 69:
                finish();
                // Both checks run before any change: the first tests removing valueH of item
                // valueG by passing a negative count, the second tests adding valueJ of item
                // valueI. A failed check leaves the inventory untouched.
                if (!GameData.canAddItem(valueG, -valueH)) {
                    Dialog.showMessage("数量不足!", 3000L).show();
                    return;
                }
                if (!GameData.canAddItem(valueI, valueJ)) {
                    Dialog.showMessage("背包已满!", 3000L).show();
                    return;
                }
                GameData.consumeItemById(valueG, valueH);
                GameData.countItem(valueI, valueJ);
                Dialog.showMessage("交易成功!", 3000L).show();
                return;
            case 38: {
                // Treasure chest. On the first call, when the game is not the full version and
                // argA is 1, an unlock offer is shown; only declining it or choosing a different
                // option ends the step. If purchase returns false, control falls through to the
                // chest-opening children below.
                ScriptTask task = this;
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
                    // A successful purchase sets the full-version flag, adds the unlock items,
                    // records the purchase and saves settings before the chest opens.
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
                    // Builds four children that advanceQueue runs in order: play animation 2 (then
                    // 1) on the chest object, give item valueG times valueH, show the reward
                    // message, then set the object visible but not passable or active with frame 0
                    // and AI mode 0.
                    BaseEffect boxItem = GameData.getItem(task.valueG);
                    task.children = new BattleStep[4];
                    task.children[0] = new ScriptTask(10);
                    task.children[0].valueG = GameData.loadedScriptId;
                    task.children[0].valueH = 2;
                    task.children[0].argA = 0;
                    task.children[0].valueI = 1;
                    task.children[1] = new ScriptTask(36);
                    task.children[1].valueG = task.valueG;
                    task.children[1].argA = 0;
                    task.children[1].valueH = task.valueH;
                    task.children[2] = new ScriptTask(26);
                    StringBuffer sb = new StringBuffer();
                    // The message takes one of three forms: valueG -1 uses text entries 31 and 32
                    // with the amount; an unknown item uses entry 3; otherwise entry 31, the item
                    // name, the amount and entry 40.
                    if (task.valueG == -1) {
                        sb.append(GameData.texts[31]).append(GameData.texts[32]).append(task.valueH);
                    } else if (boxItem == null) {
                        sb.append(GameData.texts[3]);
                    } else {
                        sb.append(GameData.texts[31]).append(boxItem.name).append(task.valueH).append(GameData.texts[40]);
                    }
                    task.children[2].text = sb.toString();
                    task.children[2].argA = 0;
                    task.children[3] = new ScriptTask(14);
                    task.children[3].valueG = GameData.loadedScriptId;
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
                // One-shot effect animation named by text. argC 0 treats (valueH, valueI) as map
                // pixels and subtracts the view offset, argC 1 uses them as screen pixels, and
                // other values keep the sprite's own position.
                if (stepIndex == 0) {
                    sprite = new TipScreen(text);
                    sprite.loadFrames();
                    sprite.setAnimation(argA, argB);
                    if (sprite == null || sprite.frame == null) {
                        finish();
                        return;
                    }
                    BaseScreen.addWidget(sprite);
                    sprite.visible = true;
                    if (argC == 0) {
                        if (GameData.mapEngine == null) {
                            finish();
                            return;
                        }
                        sprite.pixelX = valueH - GameData.mapEngine.viewX;
                        sprite.pixelY = valueI - GameData.mapEngine.viewY;
                    } else if (argC == 1) {
                        sprite.pixelX = valueH;
                        sprite.pixelY = valueI;
                    }
                    stepIndex++;
                    return;
                }
                // Unlike type 65, the setup call returns before the first frame update; after
                // that, each call advances the animation until it finishes and then removes the
                // widget.
                sprite.updateFrame();
                if (sprite.isFinished()) {
                    finish();
                    BaseScreen.removeWidget(sprite);
                    sprite.animSet = null;
                    sprite = null;
                }
                return;
            case 70:
                finish();
                // Opening the archive list page needs the first save menu label to be chosen; the
                // return option and cancelling just end the step.
                Dialog saveDialog = Dialog.showOptions(saveMenuItems, (byte) 0, (byte) 1, true);
                if (saveDialog.show() == 1) {
                    String op = saveDialog.getSelectedLabel();
                    if (op.equals("存档")) {
                        int canvasL = (GameCanvas.canvasWidth - GameCanvas.width) / 2;
                        int canvasT = (GameCanvas.canvasHeight - GameCanvas.height) / 2;
                        ListDialog archiveDialog = new ListDialog(canvasL, canvasT, GameCanvas.width, GameCanvas.height);
                        archiveDialog.addPage(new ArchiveAction());
                        archiveDialog.show();
                    }
                }
                return;
            default:
                finish();
                return;
        }
    }

    /**
     * Runs every child on each call of stepIndex 0 and finishes only when all of them report done.
     * Children that are already finished are called again, which for ScriptTask children returns
     * at once through the isDone guard.
     */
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

    /**
     * Returns true only when the server replies with a respCode that parses to 200. Missing
     * credential entries 0, 1 or 3, a failed serialization, a send exception or a non-numeric code
     * all return false.
     */
    private static boolean uploadArchive() {
        String[] settings = AppSettings.loadCredentials();
        if (settings.length < 4 || settings[0] == null || settings[1] == null || settings[3] == null)
            return false;
        // The map state is saved before the archive is built so the serialized slot includes the
        // current map.
        GameData.saveCurrentMapState();
        byte[] archiveData = buildArchiveData();
        if (archiveData == null)
            return false;
        // The base address comes from the Store-URL application property, with a built-in
        // fallback; credential entries 0 and 1 go in the u and p query parameters.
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
            // Entry 3 equal to the string true is passed to send as its boolean flag; any other
            // value passes false.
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

    /**
     * Layout: tier-one byte, tier-two byte, purchased flag, paid flag, then the legacy slot bytes;
     * any reader must consume the fields in exactly this order. It returns null on an IOException.
     */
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
            // The streams are closed only after toByteArray has produced the result, so closing
            // cannot truncate the returned data.
            MathUtil.closeQuietly(baos);
            MathUtil.closeQuietly(dos);
        }
    }

    /**
     * Returns true, meaning done, unless there are exactly two children. Otherwise it runs the
     * first child of type 19 when condition is true, or of type 20 when it is false, and reports
     * that child's isDone; if no child matches, it returns true.
     */
    private boolean waitBranch(boolean condition) {
        if (children == null || children.length != 2)
            return true;
        int i = 0;
        while (i < children.length) {
            if (children[i].type == 19 && condition) {
                children[i].execute();
                return children[i].isDone();
            }
            if (children[i].type == 20 && !condition) {
                children[i].execute();
                return children[i].isDone();
            }
            i++;
        }
        return true;
    }

    /**
     * The condition both stores argA == 1 in showFollowers and tests it. Enabling followers stacks
     * every follower on the leader's pixel position and facing; disabling only clears the flag.
     */
    private void syncFollowers() {
        finish();
        if (GameData.showFollowers = argA == 1) {
            for (int i = 1; i < GameData.activeHeroes.length; i++) {
                GameData.activeHeroes[i].pixelX = GameData.activeHeroes[0].pixelX;
                GameData.activeHeroes[i].pixelY = GameData.activeHeroes[0].pixelY;
                GameData.activeHeroes[i].setDirection(GameData.activeHeroes[0].facing, false);
            }

        }
    }

    /**
     * argB 0 adds hero argA to the party and argB 1 removes it; an unknown hero or any other argB
     * ends the step without touching positions.
     */
    private void changeParty() {
        Unit hero;
        finish();
        if ((hero = GameData.findHero(argA)) == null)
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
        // After a party change, each follower is placed at the leader's tile origin (tile shifted
        // left by 4) and given the leader's facing, so the party regroups on one tile.
        for (int i = 1; i < GameData.activeHeroes.length; i++) {
            GameData.activeHeroes[i].pixelX = GameData.activeHeroes[0].getTileX() << 4;
            GameData.activeHeroes[i].pixelY = GameData.activeHeroes[0].getTileY() << 4;
            GameData.activeHeroes[i].setDirection(GameData.activeHeroes[0].facing, false);
        }

    }

    /**
     * Player choice: the first call lists each child's text as an option, then replaces children
     * with the chosen child's own children. An out-of-range index empties the list, so
     * advanceQueue reports done and the step ends.
     */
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

    /**
     * Runs only the current child on each call and moves to the next one after it reports done, so
     * a child never starts in the same call as the one before it. A null entry is skipped at the
     * cost of one call; a null, empty or fully consumed list reports true.
     */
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
        // These labels double as the keys the dialogs are checked against in execute(), so their
        // text and order must match those checks.
        saveMenuItems = new String[]{"存档", "返回"};
        uploadMenuItems = new String[]{"上传成就", "不用了"};
        tradeMenuItems = new String[]{"购买", "卖出", "离开"};
        unlockMenuItems = new String[]{"开启!", "不用了"};
    }
}
