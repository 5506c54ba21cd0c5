/*
 * Holds the launcher window's account session and builds a quest-progress page from server JSON.
 * The session lives in the token and profile fields, which change only under accountSessionLock,
 * and every commit or logout moves the generation counter. Background work first captures an
 * AdminActor or SessionSnapshot, then checks it against the live state before writing, so results
 * from a replaced session are dropped. Logins and restores commit only when no session is held and
 * the generation still matches what the caller sampled. Settings uploads and downloads share a
 * single-thread executor, so they run one at a time in submission order, while other remote calls
 * get their own virtual threads.
 */
package pimm.launcher.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import pimm.launcher.LauncherInstancePolicy;
import pimm.launcher.account.AccountSettingsSync;
import pimm.launcher.account.OfflineProfileStore;
import pimm.launcher.account.SessionStore;
import pimm.launcher.api.AuthenticatedSession;
import pimm.launcher.api.PimmApiClient;
import pimm.launcher.api.Profile;
import pimm.launcher.config.LauncherConfig;
import pimm.launcher.release.ReleaseChannel;
import pimm.launcher.ui.events.LauncherUiEvent;
import pimm.launcher.ui.events.LauncherUiEventBus;
import pimm.launcher.util.PimmLog;

public final class MainWindow extends JFrame {
    private final LauncherConfig config;
    private final PimmApiClient api;
    /**
     * When additionalInstance is set, only profiles accepted by LauncherInstancePolicy may commit
     * a session; see authenticated and rotateAuthenticatedSession.
     */
    private final SessionStore sessions; private final OfflineProfileStore offlineProfiles; private final AccountSettingsSync settingsSync=new AccountSettingsSync(); private final PimmLog log; private final boolean additionalInstance;
    /**
     * Settings tasks stay on one thread so an upload queued at logout runs after any earlier
     * import or export.
     */
    private final ExecutorService executor=Executors.newVirtualThreadPerTaskExecutor(); private final ExecutorService settingsExecutor=Executors.newSingleThreadExecutor(Thread.ofVirtual().name("pimm-account-settings-",0).factory());
    private final JLabel buildState=label("Подготовка сборки…", GREEN,13,Font.BOLD);
    private final LauncherUiEventBus uiEvents=new LauncherUiEventBus();
    /**
     * Cleared on logout, so ids gathered for one account don't carry over to the next.
     */
    private final Set<String> seenNoticeIds=ConcurrentHashMap.newKeySet();

    /**
     * Volatile so reads outside the lock see the latest commit; every write in this class happens
     * inside accountSessionLock.
     */
    private volatile Profile profile; private volatile String token;
    private final Object accountSessionLock=new Object();
    // Incremented on every session change so stale background work can detect it is outdated.
    private final AtomicLong accountSessionGeneration=new AtomicLong();

    /**
     * The generation is the counter value after the commit or at capture, so adminActorCurrent
     * stays true until the next session change.
     */
    private record AdminActor(String token, Profile profile, long generation){}
    /**
     * Also records the effective channel, so switching release channel makes an older snapshot
     * stale even for the same token.
     */
    private record SessionSnapshot(String token, String channel, long generation){}

    /**
     * Checks every field progressPanel reads without a guard: a quests object with completed,
     * total and an items array, plus an achievements array. Party is left out because
     * progressPanel handles it being absent. Failures surface as IOException so callers can show
     * them like any network error.
     */
    private static void validateProgress(JsonObject progress) throws IOException{
        if(progress==null||!progress.has("quests")||!progress.get("quests").isJsonObject()||!progress.has("achievements")||!progress.get("achievements").isJsonArray())
            throw new IOException("Сервер BetterQuesting ещё не обновлён. Повторите через минуту.");
        JsonObject quests=progress.getAsJsonObject("quests");
        if(!quests.has("completed")||!quests.has("total")||!quests.has("items")||!quests.get("items").isJsonArray())
            throw new IOException("Сервер вернул неполные данные BetterQuesting.");
    }

    private JPanel progressPanel(JsonObject progress){
        JPanel page=new JPanel(new BorderLayout(12,12)); page.setBackground(PimmTheme.BACKGROUND_SECONDARY); page.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
        JsonObject quests=progress.getAsJsonObject("quests"); int done=quests.get("completed").getAsInt(); int total=quests.get("total").getAsInt();
        // The zero guard keeps the bar at 0 for an empty quest list; for example done=7 and
        // total=9 give 700/9=77.8, which rounds to 78.
        int percent=total==0?0:(int)Math.round(done*100d/total);

        PimmSurface summary=new PimmSurface(PimmSurface.Level.ELEVATED,PimmTheme.ENERGY_ACCENT); summary.setLayout(new BorderLayout(12,4)); summary.setBorder(BorderFactory.createEmptyBorder(16,20,16,20));
        summary.add(label("BETTERQUESTING  •  "+done+" / "+total+" квестов",Color.WHITE,18,Font.BOLD),BorderLayout.NORTH);
        JProgressBar bar=new JProgressBar(0,100); bar.setValue(percent); bar.setStringPainted(true); bar.setString(percent+"% завершено"); bar.setForeground(new Color(139,78,220)); bar.setBackground(new Color(28,43,65)); bar.setPreferredSize(new Dimension(100,25)); summary.add(bar,BorderLayout.CENTER); page.add(summary,BorderLayout.NORTH);

        JPanel cols=new JPanel(new GridLayout(1,3,12,0)); cols.setOpaque(false);
        cols.add(progressListCard("ВЫПОЛНЕННЫЕ КВЕСТЫ", quests.getAsJsonArray("items"), "Пока нет выполненных квестов"));
        cols.add(progressListCard("ДОСТИЖЕНИЯ", progress.getAsJsonArray("achievements"), "Пока нет достижений"));
        JsonArray members=new JsonArray(); String partyTitle="ПАРТИЯ НЕ СОЗДАНА";
        // With no party, or a JSON null party, the card keeps an empty list and the default title;
        // a present party must carry name, size and members.
        if(progress.has("party")&&!progress.get("party").isJsonNull()){JsonObject party=progress.getAsJsonObject("party"); partyTitle=party.get("name").getAsString()+"  •  "+party.get("size").getAsInt()+" чел."; members=party.getAsJsonArray("members");}
        cols.add(progressListCard(partyTitle,members,"Игрок не состоит в партии")); page.add(cols,BorderLayout.CENTER);

        JButton refresh=goldButton("ОБНОВИТЬ ДАННЫЕ",190); refresh.addActionListener(e->showPlayerProgress()); JPanel footer=new JPanel(new FlowLayout(FlowLayout.RIGHT,0,0)); footer.setOpaque(false); footer.add(refresh); page.add(footer,BorderLayout.SOUTH); return page;
    }

    private static JPanel progressListCard(String title, JsonArray values, String empty){
        PimmSurface card=new PimmSurface(PimmSurface.Level.PRIMARY,PimmTheme.ARCANE_ACCENT); card.setLayout(new BorderLayout(0,9)); card.setBorder(BorderFactory.createEmptyBorder(14,14,14,14));
        // Each element is read with getAsString, so the arrays must hold primitives; a null array
        // yields an empty builder.
        card.add(label(title,PimmTheme.TEXT_PRIMARY,13,Font.BOLD),BorderLayout.NORTH); StringBuilder sb=new StringBuilder(); if(values!=null) for(JsonElement value:values) sb.append("•  ").append(value.getAsString()).append('\n');
        // The placeholder text replaces the list only when nothing was appended.
        JTextArea list=area(sb.isEmpty()?empty:sb.toString(),PimmTheme.TEXT_SECONDARY,12); list.setBorder(BorderFactory.createEmptyBorder(4,4,4,4)); JScrollPane scroll=new JScrollPane(list); scroll.setBorder(BorderFactory.createLineBorder(PimmTheme.BORDER_SUBTLE)); scroll.getViewport().setBackground(PimmTheme.SURFACE_PRIMARY); card.add(scroll,BorderLayout.CENTER); return card;
    }

    /**
     * The second-instance check runs before taking the lock and throws, unlike the null return
     * used when the session has moved on. The session is stored and the channel enforced before
     * the fields are set. If saving throws, the fields and generation stay untouched. A null
     * result means another session change won the race.
     */
    private AdminActor authenticated(AuthenticatedSession authenticated, long expectedGeneration) throws IOException{
        if(additionalInstance&&!LauncherInstancePolicy.mayUseSecondInstance(authenticated.profile())) throw new IOException("Второе окно PIMM доступно только главному администратору.");
        synchronized(accountSessionLock){ if(accountSessionGeneration.get()!=expectedGeneration||token!=null||profile!=null) return null; sessions.save(authenticated.token()); offlineProfiles.save(authenticated.profile(),authenticated.token()); enforceReleaseChannel(authenticated.profile(),true); token=authenticated.token(); profile=authenticated.profile(); long committedGeneration=accountSessionGeneration.incrementAndGet(); return new AdminActor(token,profile,committedGeneration); }
    }

    /**
     * Rotation requires the same username, ignoring case, and an actor that is still current.
     * Every rejection returns null rather than throwing, so the caller can drop the new token.
     */
    private AdminActor rotateAuthenticatedSession(AdminActor actor, AuthenticatedSession authenticated) throws IOException{
        if(actor==null||authenticated==null||!actor.profile().username().equalsIgnoreCase(authenticated.profile().username())) return null;
        if(additionalInstance&&!LauncherInstancePolicy.mayUseSecondInstance(authenticated.profile())) return null;
        synchronized(accountSessionLock){ if(!adminActorCurrent(actor)) return null; sessions.save(authenticated.token()); offlineProfiles.save(authenticated.profile(),authenticated.token()); enforceReleaseChannel(authenticated.profile(),true); token=authenticated.token(); profile=authenticated.profile(); long committedGeneration=accountSessionGeneration.incrementAndGet(); return new AdminActor(token,profile,committedGeneration); }
    }

    /**
     * Same commit rule as authenticated; when verifiedOnline is false, enforceReleaseChannel
     * always falls back to STABLE.
     */
    private AdminActor restoreSessionIfCurrent(long expectedGeneration, String restoredToken, Profile restoredProfile, boolean verifiedOnline) throws IOException{
        synchronized(accountSessionLock){ if(accountSessionGeneration.get()!=expectedGeneration||token!=null||profile!=null) return null; sessions.save(restoredToken); offlineProfiles.save(restoredProfile,restoredToken); enforceReleaseChannel(restoredProfile,verifiedOnline); token=restoredToken; profile=restoredProfile; long committedGeneration=accountSessionGeneration.incrementAndGet(); return new AdminActor(token,profile,committedGeneration); }
    }

    /**
     * Fire-and-forget server logout for a token that will not be committed; errors are ignored and
     * blank tokens are skipped.
     */
    private void discardRemoteSession(AuthenticatedSession discarded){ if(discarded==null||discarded.token()==null||discarded.token().isBlank()) return; executor.submit(() -> {
        try{ api.logout(discarded.token()); }catch(Exception ignored){}
    }); }
    /**
     * If the desktop browser can't be launched, the error is logged and the address is shown in a
     * dialog so the user can open it by hand.
     */
    private void openApprovalDiscord(){ try{ Desktop.getDesktop().browse(URI.create("https://discord.example/invite/launcher")); }catch(Exception error){ log.error("Не удалось открыть Discord",error); JOptionPane.showMessageDialog(this,"Откройте Discord по адресу:\nhttps://discord.example/invite/launcher","Discord PIMM",JOptionPane.INFORMATION_MESSAGE); } }
    /**
     * Reads the profile field, so callers that need a consistent view call it under
     * accountSessionLock, as the snapshot methods do.
     */
    private String selectedChannel(){ ReleaseChannel selected=config.releaseChannel(); if(!selected.allowed(profile)) selected=ReleaseChannel.STABLE; return selected.serverName(); }
    /**
     * An unverified session or a channel the profile may not use resets the config to STABLE. A
     * failed save is only logged, so the in-memory config is still STABLE.
     */
    private void enforceReleaseChannel(Profile current,boolean verifiedOnline){ ReleaseChannel selected=config.releaseChannel(); if(!verifiedOnline||!selected.allowed(current)){ config.releaseChannel(ReleaseChannel.STABLE); try{ config.save(); }catch(IOException error){ log.error("Не удалось сохранить безопасный канал STABLE",error); } } }

    /**
     * The remote fetch runs outside the lock; import and channel enforcement run under it only if
     * the actor is still current. The channel rule is applied again after import so the imported
     * config must still pass it. The UI update re-checks currency on the Swing thread because
     * logout may land in between.
     */
    private void synchronizeAccountSettingsOnLogin(AdminActor actor){
        if(actor==null) return;
        settingsExecutor.submit(() -> {
            try{
                JsonObject remote=api.settings(actor.token());
                AccountSettingsSync.SyncResult result;
                synchronized(accountSessionLock){ if(!adminActorCurrent(actor)) return; result=settingsSync.importBundle(config,remote); enforceReleaseChannel(actor.profile(),true); }
                if(result.downloaded()) SwingUtilities.invokeLater(() -> { if(!adminActorCurrent(actor)) return; updateBuildState(); buildState.setText("НАСТРОЙКИ СИНХРОНИЗИРОВАНЫ"); });
            }catch(Exception error){ log.error("Автоматическое восстановление настроек аккаунта не выполнено",error); }
        });
    }

    /**
     * The actor is captured on the caller's thread, so the upload belongs to the session active
     * when the push was requested. Export happens under the lock and the network call outside it,
     * with one more currency check just before sending.
     */
    private void pushAccountSettingsAsync(){
        AdminActor actor=captureAdminActor();
        if(actor==null) return;
        settingsExecutor.submit(() -> {
            try{
                JsonObject snapshot; synchronized(accountSessionLock){ if(!adminActorCurrent(actor)) return; snapshot=settingsSync.exportBundle(config); }
                if(!adminActorCurrent(actor)) return;
                api.updateSettings(actor.token(),snapshot);
            }catch(Exception error){ log.error("Настройки аккаунта не синхронизированы",error); }
        });
    }

    /**
     * Takes the snapshot immediately on the calling thread, before queuing the upload.
     */
    private void flushAccountSettingsBeforeSessionEnd(String current){ flushAccountSettingsBeforeSessionEnd(current,captureAccountSettingsSnapshot()); }

    /**
     * Writes the config locally first, so a failed export still leaves a disk copy. Returning null
     * makes the flush skip the upload.
     */
    private JsonObject captureAccountSettingsSnapshot(){
        try{ config.save(); }
        catch(IOException error){ log.error("Локальная копия настроек не сохранена",error); }
        try{ return settingsSync.exportBundle(config); }
        catch(IOException error){ log.error("Не удалось подготовить снимок настроек аккаунта",error); return null; }
    }

    /**
     * Blocks the calling thread for up to 15 seconds while the upload waits behind earlier queued
     * settings tasks. On timeout the task is cancelled with interrupt. Checked exceptions are
     * wrapped so they arrive as ExecutionException and get logged with their cause.
     */
    private void flushAccountSettingsBeforeSessionEnd(String current,JsonObject snapshot){
        if(current==null||snapshot==null) return;
        Future<?> pending=settingsExecutor.submit(() -> {
            try{ api.updateSettings(current,snapshot); }
            catch(IOException error){ throw new UncheckedIOException(error); }
            catch(InterruptedException error){ Thread.currentThread().interrupt(); throw new IllegalStateException(error); }
        });
        try{ pending.get(15,TimeUnit.SECONDS); }
        catch(TimeoutException error){ pending.cancel(true); log.error("Сервер PIMM не успел сохранить настройки за 15 секунд",error); }
        catch(InterruptedException error){ Thread.currentThread().interrupt(); log.error("Сохранение настроек аккаунта прервано",error); }
        catch(ExecutionException error){ log.error("Настройки аккаунта не сохранены перед завершением сессии",error.getCause()); }
    }

    /**
     * Everything inside the lock happens as one step: the token and snapshot are captured, the
     * generation moves, and the fields and stores are cleared. Any actor or snapshot captured
     * earlier then fails its currency check. The blocking flush and the server logout run on the
     * executor so the caller isn't held for up to 15 seconds. The flush comes first so the token
     * is still valid while settings upload.
     */
    private void logout(){
        String current; JsonObject settingsSnapshot;
        synchronized(accountSessionLock){
            current=token;
            settingsSnapshot=captureAccountSettingsSnapshot();
            accountSessionGeneration.incrementAndGet();
            token=null;
            profile=null;
            try{sessions.clear();}catch(IOException e){log.error("Не удалось удалить локальную сессию",e);}
            try{offlineProfiles.clear();}catch(IOException e){log.error("Не удалось удалить офлайн-профиль",e);}
        }
        seenNoticeIds.clear(); updateAccountButton(); uiEvents.publish(new LauncherUiEvent.AccountChanged(false,false));
        executor.submit(() -> { flushAccountSettingsBeforeSessionEnd(current,settingsSnapshot); try{if(current!=null) api.logout(current);}catch(Exception ignored){} });
    }

    /**
     * Returns null when there is no token, a blank one or no profile, so callers can skip account
     * work.
     */
    private AdminActor captureAdminActor(){
        synchronized(accountSessionLock){
            long generation=accountSessionGeneration.get();
            String actorToken=token; Profile actorProfile=profile;
            if(actorToken==null||actorToken.isBlank()||actorProfile==null) return null;
            return new AdminActor(actorToken,actorProfile,generation);
        }
    }

    /**
     * Requires the same generation and token, plus a username that matches ignoring case, so any
     * commit, rotation or logout after capture makes the actor stale.
     */
    private boolean adminActorCurrent(AdminActor actor){ synchronized(accountSessionLock){ return actor!=null&&actor.generation()==accountSessionGeneration.get()&&Objects.equals(actor.token(),token)&&profile!=null&&actor.profile().username().equalsIgnoreCase(profile.username()); } }

    private SessionSnapshot captureSessionSnapshot(){ synchronized(accountSessionLock){ return new SessionSnapshot(token,selectedChannel(),accountSessionGeneration.get()); } }

    /**
     * A token change, generation change or change of effective channel all make the snapshot
     * stale; a null token matches only while still logged out.
     */
    private boolean sessionSnapshotCurrent(SessionSnapshot snapshot){ synchronized(accountSessionLock){ return snapshot!=null&&snapshot.generation()==accountSessionGeneration.get()&&Objects.equals(snapshot.token(),token)&&snapshot.channel().equals(selectedChannel()); } }
}
