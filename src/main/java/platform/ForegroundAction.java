/*
 * Runs one foreground-service step on the shared controller: kind 0 executes its service task,
 * kind 1 tells Dart through onStart how the service was started and passes the same mode to the
 * listeners straight after sending, without waiting for a reply, and kind 2 is the follow-up run
 * when Dart answers onStart.
 */
package platform;

import app.core.ControllerRef;

import kotlin.Unit;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.functions.Function0;

import command.ServiceCommand;

import launch.StartedBy;

import task.ServiceTask;

public final class ForegroundAction implements Function0 {
    public final int kind;
    public final ControllerRef owner;

    public ForegroundAction(ControllerRef owner, int kind) {

        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
        case 0:
            ((ServiceTask)this.owner.serviceTask).execute();
            break;
        case 1:
            String action = ((ServiceCommand) owner.command).action;
            // Each constant is the String hashCode of the literal it guards, a cheap check before
            // equals.
            int hashCode = action.hashCode();

        // actions sent through the plugin API count as started by the developer
        StartedBy startedBy;
        if ((hashCode == -212670797 && action.equals("com.pravera.flutter_foreground_task.action.api_start"))
                || (hashCode == 481521696 && action.equals("com.pravera.flutter_foreground_task.action.api_restart"))
                || (hashCode == 2050777240 && action.equals("com.pravera.flutter_foreground_task.action.api_update"))) {
            startedBy = StartedBy.DEVELOPER;
        } else {
            startedBy = StartedBy.SYSTEM;
        }

        ((MethodChannel)this.owner.channel).invokeMethod("onStart", startedBy.ordinal(), new CallbackAdapter(new ForegroundAction(owner, 2), 0));
        ((ListenerGroup)this.owner.listeners).dispatchMode(startedBy);
            break;
        default:
            // Whatever Dart replies, completion is skipped once the controller is destroyed.
            if (!this.owner.destroyed) {
                this.owner.onStartCompleted();
            }
        }
        return Unit.INSTANCE;
    }

}
