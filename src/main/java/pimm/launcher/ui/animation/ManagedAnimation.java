/*
 * Lifecycle callbacks AnimationManager drives, keyed by id().
 */
package pimm.launcher.ui.animation;

public interface ManagedAnimation {

  String id();

  void start();

  void pause();

  void resume();

  void stop();
}
