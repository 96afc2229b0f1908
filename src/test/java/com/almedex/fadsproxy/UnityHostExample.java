package com.almedex.fadsproxy;

import static org.junit.Assert.assertFalse;

import com.almedex.fads.FAdsTestBase;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

/**
 * Plays a Unity game's part against the plugin: an activity with a connected network, then the
 * plugin calls a game makes, with the main looper running between them as the game's frames
 * would. The UnityPlayer stand-in prints every message the game gets.
 * Run: mvn -B test -Dtest=UnityHostExample [-Dfads.config=config.json] [-Dfads.tag=game]
 */
public class UnityHostExample extends FAdsTestBase {

  @Test
  public void playTheGame() throws Exception {
    String config = new String(Files.readAllBytes(Paths.get(
        System.getProperty("fads.config", "src/test/resources/fads-sample-config.json"))), StandardCharsets.UTF_8);
    // The game runs in the machine's locale, which decides whether GDPR applies.
    Locale.setDefault(new Locale(System.getProperty("user.language"), System.getProperty("user.country", "")));
    FAdsUnityPlugin plugin = FAdsUnityPlugin.getInstance();
    plugin.FAdsUnityInitialize(activity);
    plugin.FAdsInitializeConfig(config, System.getProperty("fads.tag", "game"));
    idleFor(1000);
    if (plugin.isGDPRApplicable() != -1) {
      plugin.GrantConsent();
      idleFor(1000);
    }
    plugin.BannerShow();
    idleFor(1000);
    plugin.ShowInterstitial();
    idleFor(1000);
    plugin.ShowRewarded();
    idleFor(1000);
    plugin.BannerHide();
    idleFor(1000);
    System.out.println(UnityPlayer.messages.size() + " messages reached the game");
    assertFalse(UnityPlayer.messages.isEmpty());
  }
}
