/*
 * Shows banner ads inside registered ViewGroup containers and one shared rewarded interstitial ad,
 * all through the Google Mobile Ads SDK. Static fields hold state that every instance shares: the
 * SDK-ready flag, the preloaded rewarded ad, the reward counters and the cooldown. Each instance
 * holds its own lists of containers. addBanner registers a container and gives it a hidden AdView.
 * initializeSdk or resumeBanners then starts the SDK, and loadBannerAd requests an ad. When the ad
 * loads, the listener marks it loaded and calls onReturnToForeground, which shows the AdView in
 * the first container. The rewarded flow goes through loadRewardedAd, then showRewardedAd, then
 * onUserEarnedReward and its dialog.
 */
package app.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import com.alvario.easyview.MyApp;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.download.ThreadUtils;
import app.remote.ContextHolder;
import app.remote.ViewUtils;
import app.settings3.LogLevel;

public class AdManager {
    /**
     * Shared by all instances and set to true by either SDK init path; no shown code sets it back
     * to false, so destroy cannot undo it.
     */
    private static boolean sdkInitialized = false;
    /**
     * The single preloaded rewarded ad; null means none is ready. The full-screen callbacks reset
     * it to null after the ad is dismissed or fails to show, and a failed load leaves it null.
     */
    protected static RewardedInterstitialAd rewardedAd = null;
    /**
     * Holds the points granted by the current reward only until addRewardPoint has been called,
     * then goes back to 0.
     */
    protected static int rewardAmount = 0;
    /**
     * Set to 1000 when a reward is earned and cleared when the reward dialog closes. While set, it
     * makes a dismissed ad start the 20-minute cooldown and makes onRewardDialogClosed run the
     * caller's Runnable.
     */
    protected static int rewardCredit = 0;
    /**
     * Set to 500 when the user clicks the rewarded ad. A nonzero value raises the grant in
     * onUserEarnedReward from 1000 to 1500.
     */
    protected static int clickBonus = 0;
    /**
     * Wall-clock time in milliseconds until which showRewardedAd refuses to show, outside test
     * mode; 0 means no cooldown has been set yet.
     */
    protected static long cooldownUntil = 0L;

    /**
     * Raw list whose only possible entry is this instance: initializeSdk adds it once and destroy
     * removes it. onInitCompleted drains the list and notifies each entry.
     */
    private final List managers = new ArrayList<>();
    /**
     * Registered containers in the order they were registered, without duplicates because
     * addBanner checks contains. Index 0 is the container onReturnToForeground shows the ad in.
     */
    private final List bannerContainers = new ArrayList<>();
    /**
     * Queue of containers waiting to show the banner. showBanner moves a container to the front,
     * and showNextPendingBanner drops the front entry.
     */
    private final List pendingContainers = new ArrayList<>();
    private boolean initRequested = false;
    /**
     * The AdView of the container last passed to loadBannerAd. While it is non-null,
     * loadPendingBanners does nothing.
     */
    private com.google.android.gms.ads.AdView adView = null;
    /**
     * Set to true by the banner listener's onAdLoaded and back to false only in destroy.
     */
    private boolean adLoaded = false;
    private ViewGroup currentContainer = null;
    private BannerCallback callback = null;
    private AdListener adListener = null;
    /**
     * Returned as the last check of shouldSkipAds, so true makes banner loading stop unless
     * refreshBanner is called with z set.
     */
    private boolean forceBanner = false;


    /**
     * The context is ignored; all setup happens later, in addBanner and initializeSdk.
     */
    public AdManager(Context context) {
    }

    /**
     * Preloads the rewarded ad and then loads the banner into container. z makes it go on even
     * when shouldSkipAds says to stop. Any exception is swallowed, so a failure just leaves the
     * banner unloaded.
     */
    private void refreshBanner(Context context, ViewGroup container, boolean z) {
        try {
            if(isAdsBlocked()) return;
            // Se não tem container, não faz nada
            if (container == null) return;
            // Se não tem banners, esconde os banners e o adView
            if (bannerContainers.isEmpty()) {
                // With no containers registered, refreshBanners has nothing to visit, so the work
                // left here is hiding adView.
                refreshBanners();
                ViewUtils.hideView(adView);
                return;
            }
            // Anúncios desativados
            if (MyApp.core.isAdsDisabled()) {
                return;
            }
            // The rewarded ad is preloaded even when the next check stops the banner.
            loadRewardedAd(context); // Pré-carrega o anúncio premiado
            // reloadBanner and loadPendingBanners pass false, so for them a skip decision always
            // wins.
            if (shouldSkipAds() && !z) return;
            // Container atual
            currentContainer = container;

            loadBannerAd(context, container); // Carrega o banner

        } catch (Exception e) {
        }
    }

    /**
     * Returns true when all four ad kinds are removed, or when ads are disabled or not allowed.
     * For example, with ads not disabled, allowed, and at least one kind kept, it returns false
     * and ads may show.
     */
    private static boolean isAdsBlocked() {
        // Verifica se todos os tipos de anúncio foram removidos
        boolean allResourcesBlocked = MyApp.core.isBannerAdsRemoved() &&
                MyApp.core.isRewardAdsRemoved() &&
                MyApp.core.isPopupAdsRemoved() && MyApp.core.isVideoAdsRemoved();

        if (allResourcesBlocked)return true;      // Se todos foram removidos, não mostra anúncios

        // Anúncios não desativados e permitidos
        boolean hasUnlockedResource = !MyApp.core.isAdsDisabled() && MyApp.core.isAdsAllowed();

        // Só mostra anúncios (retorna false) quando permitidos
        return !hasUnlockedResource;
    }

    public static boolean shouldShowAds() {
        // Constant true, so the first check in shouldSkipAds never stops anything.
        return true;
    }

    /**
     * Completion callback used by initializeAds. Unlike onInitCompleted, it only sets the flag and
     * notifies no instance.
     */
    private static void onSdkInitialized(InitializationStatus status) {
        try {
            sdkInitialized = true;
        } catch (Exception e) {
        }
    }

    private void onInitCompleted(InitializationStatus status) {
        try {
            // Completion callback of initializeSdk's MobileAds.initialize call.
            sdkInitialized = true;
            // Chama os callbacks de tudo que tentou inicializar o monitor de anúncio
            List pillListCopy = new ArrayList(managers);
            managers.clear();
            for ( AdManager item : (List<AdManager>) pillListCopy) {
                if (item.callback != null) {
                    item.callback.onBannerLoaded(null);
                }
            }
        } catch (Exception e){
        }
    }

    private void loadAdRequest(AdRequest request) {
        try {
            // Uses whatever adView holds when the posted task runs, not its value when the request
            // was built.
            adView.loadAd(request);
        } catch (Exception e) {

        }
    }

    private void loadAdDelayed(AdRequest adRequest) {
        try {
            // Posts the request to the UI thread of the activity that ContextHolder reports, so
            // the SDK's loadAd call runs there.
            ThreadUtils.runOnUi(ContextHolder.getActivity(), () -> loadAdRequest(adRequest));
        } catch (Exception e) {
        }
    }

    /**
     * Positive button of the reward dialog. It spends 1500 points through useRewardPoints; a
     * negative result means the spend failed, so a message is shown and the dialog stays open. On
     * success it applies the reward and closes the dialog.
     */
    private static void onRewardConfirmed(AppCompatActivity activity, DialogInterface di, int i) {
        try {
            if (MyApp.core.isRewardLocked(activity)) {
                MessageDispatcher.showLevelResourceFlagged(activity, LogLevel.ERROR, 2131821667, true);
                return;
            }
            // The counters are cleared before spending, so when di.dismiss triggers
            // onRewardDialogClosed, rewardCredit is already 0 and the caller's Runnable does not
            // run. The same holds on the early returns, whenever the dialog is closed later.
            rewardCredit = 0;
            clickBonus = 0;
            rewardAmount = 0;
            long saved = MyApp.core.useRewardPoints(activity, 1500);
            if ( saved < 0L) {
                MessageDispatcher.showLevelResourceFlagged(activity, LogLevel.ERROR, 2131822342, true);
                return;
            }

            MyApp.core.applyReward(activity);
            MessageDispatcher.showLevelResourceFlagged(activity, LogLevel.ERROR, 2131821666, true);
            MyApp.core.notifyMessage(activity, 2131821666,null);
            di.dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * Negative button. rewardCredit is still 1000 here, so the dismiss listener runs the caller's
     * Runnable.
     */
    private static void dismissDialog(DialogInterface di, int i) {
        try {
            di.dismiss();
        } catch (Exception e) {
        }
    }

    // Callback quando diálogo de recompensa fecha
    private static void onRewardDialogClosed(Runnable r, DialogInterface dialog) {
        // Runs for every way the dialog closes, through either button or otherwise. The Runnable
        // runs only while a reward is still credited, which rules it out after onRewardConfirmed.
        try {
            // Executa callback se houve recompensa
            if (rewardCredit > 0 && r != null) {
                r.run();
            }
        } catch (Exception e) {

        } finally {
            // Limpa estado de recompensa temporária
            rewardCredit = 0;
            // Clears the credit in all cases, so one reward runs the Runnable at most once.
            clickBonus = 0;
        }
    }

    /**
     * Reward listener of showRewardedAd. It grants 1000 points, or 1500 when clickBonus shows the
     * ad was clicked, adds them through addRewardPoint and shows a dialog with the amount and the
     * new total.
     */
    private static void onUserEarnedReward(AppCompatActivity activity, Runnable r, RewardItem rewardItem) {
        // Armazena a quantidade de energia ganha para usar quando fechar o diálogo
        // Seta a recompensa do usuário ganho
        // Adiciona 1000 por padrão
        int earned = 1000;
        // Stays at 1000 whatever the grant is, until the dialog closes.
        rewardCredit = 1000;
        // 20 × 60 × 1000 = 1,200,000 ms, a 20-minute cooldown, set before the dialog appears.
        cooldownUntil = System.currentTimeMillis() + (20L * 60 * 1000);
        try {
            String Message = MyApp.core.getResString(activity, 2131822340);
            // Example: a click set clickBonus to 500, so earned becomes 1500; with no click,
            // earned stays 1000.
            if (clickBonus > 0) {
                clickBonus = 500;
                earned = 1500;
            } else {
                clickBonus = 0;
            }
            rewardAmount = earned;
            // The points are added once, here. Both counters are zeroed right after, so
            // rewardAmount never outlives this call.
            long newEnergy = MyApp.core.addRewardPoint(activity, rewardAmount); // Adiciona energia no usuário
            clickBonus = 0;
            rewardAmount = 0;
            // Apresenta mensagem simples da recompensa
            Message = String.format(Locale.getDefault(), Message, earned, (int) newEnergy);
            AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(activity);
            // The dismiss listener, not the buttons, decides whether the caller's Runnable runs.
            builder.setMessage(Message)
                    .setPositiveButton(2131821310, (di, i) -> onRewardConfirmed(activity, di, i))
                    .setNegativeButton(2131820742, (di, i) -> dismissDialog(di, i))
                    .setOnDismissListener(di -> onRewardDialogClosed(r, di));
            ThemeHelper.showBuilderDialog(activity, builder);
        } catch (Exception e) {
        }
    }

    // Carrega ou prepara atualização de anúncio
    private void loadBannerAd(Context context, ViewGroup container) {
        // Returns before doing anything when ads are disabled, then preloads the rewarded ad
        // whatever happens to the banner.
        if (MyApp.core.isAdsDisabled()) {
            return;
        }
        loadRewardedAd(context); // Pré-carrega o anúncio premiado
        if (isAdsBlocked()) {
            return;
        }
        // Se não é pra inicializar este anúncio retorna
        if (container == null) {
            return;
        }
        try {
            // Esconde os banners
            refreshBanners();
            adView = getOrCreateAdView(container);  // Obtém ou cria o AdView do container
            if (adView == null) return;
            // A banner that already loaded is shown now, before the new request.
            if (adLoaded) {
                showBanner(context, container);
            }
        } catch (Exception e) {
        }
        // Carrega o anúncio novamente
        try {
            if (adView != null) {
                AdRequest adRequest = new AdRequest.Builder().build();
                // With an activity available, a short-lived thread hands the request to
                // loadAdDelayed, which posts it to the UI thread. Without one, loadAd is called on
                // the current thread.
                if (ContextHolder.getActivity() != null) {
                    new Thread(() -> loadAdDelayed(adRequest)).start();
                } else {
                    adView.loadAd(adRequest);
                }
            }
        } catch (IllegalArgumentException e) {
            // Ignora
        } catch (Exception e) {
            // Ignora
        }
        // If the ad is not loaded yet, showBanner hides the AdView and shows the container's other
        // children until the listener reports a load.
        showBanner(context, container);
    }

    /**
     * Shows the banner in g once the SDK is ready and an ad has loaded; until then it keeps g's
     * own content visible. A null adView sends the call to loadBannerAd, which returns early when
     * no AdView can be obtained.
     */
    private void showBanner(Context context, ViewGroup g) {
        try {
            if (isAdsBlocked()) {
                return;
            }
            if (adView == null) {
                loadBannerAd(context, g);
                return;
            }
            if (g == null) return;
            currentContainer = g;
            // Com o SDK inicializado e o anúncio carregado,
            // exibe o anúncio neste container
            if (!sdkInitialized || !adLoaded) {
                // Ignora
            } else {
                // Coloca o container no início da fila
                pendingContainers.remove(g);
                pendingContainers.add(0, g);
                // false leaves every other container as it is.
                applyAdVisibility(g, false);
                return;
            }

            toggleAdVisibility(g);

        } catch(Exception e) {
        }
    }

    /**
     * Checks in order: the energy cap, canShowReward, then the cooldown. Outside test mode a
     * failed check shows a message and stops; in test mode only the cap stops it. The ad is shown
     * only if one is already loaded.
     */
    public static void showRewardedAd(AppCompatActivity activity, Runnable callback) {
        try {
            clickBonus = 0;
            long energyCurrent = MyApp.core.getRewardPoint(activity);
            long energyMax = 15000;
            // Se o nível da energia é maior ou igual ao máximo, o anúncio não é exibido.
            if (energyCurrent >= energyMax) {
                String Msg = MyApp.core.getResString(activity, 2131822343);
                Msg = String.format(Locale.getDefault(), Msg, (int) energyMax);
                MessageDispatcher.showLevelTextFlagged(activity, LogLevel.ERROR, Msg, false);
                return;
            }


            // The load is asynchronous, so an ad requested here is not ready when rewardedAd is
            // checked below on this same call.
            if (rewardedAd == null) loadRewardedAd(activity);     // Carrega se ainda não há anúncio

            // Verifica se o anúncio premiado pode ser exibido
            if (!MyApp.core.canShowReward(activity)) {

                MessageDispatcher.showLevelResourceFlagged(activity, LogLevel.ERROR, 2131822344, false);

                // Fora do modo de teste, encerra o fluxo
                if (!ViewUtils.isTestMode()) return;
            }

            // Ainda no intervalo de espera
            if (cooldownUntil > 0L && System.currentTimeMillis() <= cooldownUntil) {

                MessageDispatcher.showLevelResourceFlagged(activity, LogLevel.ERROR, 2131822345, false);

                // Fora do modo de teste, encerra o fluxo
                if (!ViewUtils.isTestMode()) return;
            }

            if (rewardedAd != null) {
                // A 1-minute cooldown set before showing; the full-screen callbacks overwrite it
                // once the ad closes or fails.
                cooldownUntil = System.currentTimeMillis() + (60L * 1000); // 1 min
                AppCompatActivity currentActivity = activity;
                rewardedAd.show(currentActivity, rewardItem -> {
                    onUserEarnedReward(activity, callback, rewardItem);
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the AdView and hides the other children, but only if container is registered in
     * bannerContainers (matched by identity). With lastVisible set, every other registered
     * container goes back to its own content. An unregistered container is left untouched unless
     * ads are blocked.
     */
    private void applyAdVisibility(ViewGroup container, boolean lastVisible) {
        if (container == null) { // Sem container, nada a fazer
            return;
        }
        if (isAdsBlocked()) {
            ViewUtils.hideView(container);
            return;
        }
        try {
            for (Object ag : bannerContainers) { // loop nos containers
                ViewGroup c = (ViewGroup) ag;
                // Container ativo
                if (c == container) {
                    for (int x = 0; x < c.getChildCount(); x++) {
                        // Mostra o anúncio e esconde o restante
                        View child = c.getChildAt(x);
                        if (child instanceof com.google.android.gms.ads.AdView) {
                            ViewUtils.showView(c.getChildAt(x)); // Mostra
                        } else {
                            ViewUtils.hideView(c.getChildAt(x));
                        }
                    }
                } else {
                    if (lastVisible) {
                        toggleAdVisibility(c);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    // ===== Métodos auxiliares para acesso por classes internas =====

    static BannerCallback getCallback(AdManager manager) {
        return manager.callback;
    }

    static void setAdLoaded(AdManager manager, boolean loaded) {
        // Used by the banner listener to record a finished load.
        manager.adLoaded = loaded;
    }

    static void showBannerFor(AdManager adManager, Context context, ViewGroup container) {
        adManager.showBanner(context, container);
    }

    private void clearAll() {// Limpa todos os containers de anúncio
        // Hiding comes first because updateAllVisibility only reaches containers still in the
        // list.
        refreshBanners();
        bannerContainers.clear();
        pendingContainers.clear();
    }

    /**
     * Starts an asynchronous load of the rewarded ad unless one is already held. The unit id comes
     * from a string resource, with a second resource used in test mode. On load it installs
     * callbacks that track clicks, set the cooldown and drop the ad once it is used.
     */
    public static void loadRewardedAd(Context context) {
        try {
            if (rewardedAd != null) return;// Se já está carregado não carrega novamente

            String adUnitId = ViewUtils.getString(context, 2131821058);
            // Em modo de teste usa o id de teste
            if (ViewUtils.isTestMode()) {
                adUnitId = ViewUtils.getString(context, 2131822461);
            }
            // Resets the bonus, so a click on an earlier ad cannot raise the next grant.
            clickBonus = 0;
            RewardedInterstitialAd.load(context, adUnitId,
                    new AdRequest.Builder().build(), new RewardedInterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(RewardedInterstitialAd ad) {
                            rewardedAd = ad;
                            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                                @Override
                                public void onAdClicked() {
                                    super.onAdClicked();
                                    clickBonus = 500;
                                }

                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    super.onAdDismissedFullScreenContent();
                                    // Example: a reward was earned and its dialog has not closed
                                    // yet, so rewardCredit is 1000 and the cooldown is 20 minutes.
                                    // An ad closed without a reward gets 1 minute.
                                    if (rewardCredit > 0) {
                                        // Intervalo de espera
                                        cooldownUntil = System.currentTimeMillis() + (20L * 60 * 1000);
                                    } else {
                                        // Intervalo de espera
                                        cooldownUntil = System.currentTimeMillis() + (1L * 60 * 1000);
                                    }
                                    // Dropping the used ad lets the next loadRewardedAd call fetch
                                    // a fresh one.
                                    rewardedAd = null;
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    super.onAdFailedToShowFullScreenContent(adError);
                                    rewardedAd = null;
                                    // Intervalo de espera
                                    cooldownUntil = System.currentTimeMillis() + (1L * 60 * 1000);
                                }

                                @Override
                                public void onAdImpression() {
                                    super.onAdImpression();
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    super.onAdShowedFullScreenContent();
                                    // Uses the context captured from the loadRewardedAd call.
                                    MyApp.core.onRewardAdShown(context);
                                }
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // A failed load also starts a 1-minute cooldown, which blocks
                            // showRewardedAd outside test mode.
                            rewardedAd = null;
                            // Intervalo de espera
                            cooldownUntil = System.currentTimeMillis() + (1L * 60 * 1000);
                        }
                    });
        } catch (Exception e) {
            rewardedAd = null;
        }
    }

    /**
     * Static SDK start-up. Its completion only sets sdkInitialized, so until that happens each
     * call initializes again. The test device list is the literal id plus, when enabled, a
     * resource array. If building that configuration throws, a configuration without test ids is
     * set instead.
     */
    public static void initializeAds(Context context) {
        try {
            if (MyApp.core.isAdsDisabled()) {
                return;
            }
            // getWrapContext returns ContextHolder.asAppContext of the given context.
            Context c = TtsController.getWrapContext(context);
            if (!sdkInitialized) {
                MobileAds.initialize(c, status -> onSdkInitialized(status));
                // IDs de dispositivos de teste
                List<String> testDeviceIds = new ArrayList<>(
                        ObjectListHelper.wrapAsList(
                                "B3EEABB8EE11C2BE770B684D95219ECB"
                        )
                );
                // Se permitido, adiciona os IDs extras do array de recursos
                if (ViewUtils.isTestDeviceEnabled(c)) {
                    List<String> emulatorIds = ViewUtils.getStringList(c, 2130903126);
                    // Verifica se o array não está vazio para evitar erros
                    if (emulatorIds != null && !emulatorIds.isEmpty()) {
                        // Adiciona todos os IDs do array à lista de testes existente
                        testDeviceIds.addAll(emulatorIds);
                    }
                }
                try {
                    RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                            .setTestDeviceIds(testDeviceIds)
                            .build();

                    // Aplica a configuração de teste
                    MobileAds.setRequestConfiguration(requestConfiguration);
                } catch (Exception ignored) {
                    RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                            .build();
                    MobileAds.setRequestConfiguration(requestConfiguration);
                }
            }
        } catch (Exception e){
        }
    }

    /**
     * The listener is built once per instance and keeps the context and container of the first
     * call. AdViews created later for other containers get the same listener, so it reports that
     * first container.
     */
    private AdListener getAdListener(Context context, ViewGroup container) {
        if (adListener == null) { // Cria apenas uma vez
            adListener = new AdListener() {
                @Override
                public void onAdClosed() {
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    super.onAdFailedToLoad(adError);
                    try {
                        if (getCallback(AdManager.this) != null) {
                            // The callback built in initializeSdk does nothing on failure.
                            getCallback(AdManager.this).onBannerFailed(container);
                        }
                    } catch (Exception e) {
                    }
                }


                @Override
                public void onAdLoaded() {
                    // With the initializeSdk callback, a load leads to onReturnToForeground, which
                    // shows the ad in bannerContainers[0]. Without a callback, the banner is shown
                    // in the captured container.
                    setAdLoaded(AdManager.this, true); // Seta anúncio carregado
                    // Avisa o callback, se houver; senão exibe o banner
                    try {
                        if (getCallback(AdManager.this) != null) {
                            getCallback(AdManager.this).onBannerLoaded(container);
                        } else {
                            showBannerFor(AdManager.this, context, container);
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onAdOpened() {
                }

            };
        }
        return adListener;
    }

    /**
     * Returns the anchored adaptive size for the container's width in dp. Example: a width of 1080
     * px at density 2.75 gives (int) 392.7 = 392 dp. Any exception, such as a context that is not
     * an Activity, gives AdSize.BANNER.
     */
    private AdSize buildAdSize(Context context, ViewGroup adContainer) {
        AdSize adSize;
        try {
            // 1. Obter a largura em DP (Device Independent Pixels)
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics); // Obtém métricas da tela

            float density = outMetrics.density; // Densidade de pixels (DP-PX conversão)

            float adWidthPixels = adContainer.getWidth();

            // Fallback se o container ainda não foi medido
            if (adWidthPixels == 0) {
                adWidthPixels = (float) outMetrics.widthPixels; // Largura total da tela
            }

            int adWidthDp = (int) (adWidthPixels / density);

            // 2. Usar o tamanho de banner adaptativo ancorado
            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidthDp);
            return adSize;
        } catch (Exception ignored) {
        }
        return AdSize.BANNER; // Fallback para um tamanho padrão de 320x50 DP.
    }

    // Esconde o anúncio e mostra o restante do container
    private void toggleAdVisibility(ViewGroup container) {
        // Hides any AdView children and shows all other children; blocked ads hide the whole
        // container.
        if (container == null) { // Sem container, nada a fazer
            return;
        }
        if (isAdsBlocked()) {
            ViewUtils.hideView(container);
            return;
        }
        try {
            for (int x = 0; x < container.getChildCount(); x++) {
                View child = container.getChildAt(x);
                if (child instanceof com.google.android.gms.ads.AdView) {
                    ViewUtils.hideView(container.getChildAt(x)); // Esconde
                } else {
                    ViewUtils.showView(container.getChildAt(x));
                }
            }
        } catch (Exception ex) {
        }
    }

    private void updateAllVisibility() {
        try {
            // Visits only registered containers and returns every one to its own content.
            for (Object ag : bannerContainers) { // loop nos containers
                ViewGroup c = (ViewGroup) ag;
                toggleAdVisibility(c);
            }
        } catch (Exception ex) {
        }
    }

    private void reloadBanner(Context context, ViewGroup container) {
        // Always passes false, so shouldSkipAds can stop the reload.
        refreshBanner(context, container, false);
    }

    public boolean hasNoContainers() {
        return bannerContainers.isEmpty();
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    /**
     * Returns true when ads are disabled or all four kinds are removed; otherwise it returns
     * forceBanner.
     */
    public boolean shouldSkipAds() {
        // Se não pode exibir anúncios ou não forçou exibição aborta o carregamento
        if (!shouldShowAds()) {
            return true;
        }
        if (MyApp.core.isAdsDisabled()) {
            return true;
        }
        if (MyApp.core.isBannerAdsRemoved() &&
                MyApp.core.isRewardAdsRemoved() &&
                MyApp.core.isPopupAdsRemoved() && MyApp.core.isVideoAdsRemoved()) {
            return true;
        }
        return forceBanner;
    }

    /**
     * Does nothing until the SDK is marked ready. getOrCreateAdView may add a new AdView to a
     * container that lacks one, just so it can be paused.
     */
    public void pauseBanners(Context context) {
        try {
            if (MyApp.core.isAdsDisabled()) {
                return;
            }
            if (!sdkInitialized) {
                return;
            }
            for (Object bannerContainer : bannerContainers) {
                ViewGroup container = (ViewGroup) bannerContainer;
                BaseAdView adView = getOrCreateAdView(container);
                if (adView == null) continue;
                try {
                    adView.pause();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    // Verifica se precisa reiniciar anúncios
    public void resumeBanners(Context context, boolean reloadRequested) {
        // Starts the SDK when needed, then resumes loaded banners or reloads each container. A
        // null context, as passed by onContainerAttached, never reaches initializeSdk.
        try {
            if (MyApp.core.isAdsDisabled()) {
                return;
            }
            // Example: SDK ready and ad loaded gives reloadRequested as is; SDK not ready or no ad
            // gives true.
            boolean needsReload = !sdkInitialized || !adLoaded ? true : reloadRequested;
            if (context != null && needsReload) {
                initializeSdk(context);
            }
            if (!sdkInitialized) {
                return;
            }
            // Read once, so every container in this pass takes the same branch.
            final boolean bannerLoaded = isAdLoaded();
            for (int i = 0; i < bannerContainers.size(); i++) {
                ViewGroup container = (ViewGroup) bannerContainers.get(i);
                BaseAdView adView = getOrCreateAdView(container);
                if (adView == null) continue;
                try {
                    if (!bannerLoaded) {
                        reloadBanner(container.getContext(), container);
                    } else {
                        adView.resume();
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Called through the initializeSdk callback after SDK start-up or a banner load. With no
     * containers it only preloads the rewarded ad. When skipping, it shows every container's own
     * content. With no ad loaded yet, it loads the registered containers. Otherwise it shows the
     * ad in the first container.
     */
    public void onReturnToForeground(Context context) {
        try {
            if (MyApp.core.isAdsDisabled()) {
                return;
            }

            // Nenhum container registrado
            if (bannerContainers.isEmpty()) {
                loadRewardedAd(context);
                return;
            }
            // Não deve exibir anúncios
            if (shouldSkipAds()) {
                updateAllVisibility();
                return;
            }
            // Anúncio não carregado
            if (!isAdLoaded()) {
                updateAllVisibility();
                loadPendingBanners(context);
                return;
            }
            // Exibe topo da fila
            currentContainer = (ViewGroup) bannerContainers.get(0);
            applyAdVisibility(currentContainer, true);

        } catch (Exception e) {
        }
    }

    /**
     * The removal and null checks run twice; the second pair is the one that guards the work.
     * applyAdVisibility shows the ad only if the container is already registered.
     */
    public void onContainerAttached(ViewGroup container) {
        try {
            if (MyApp.core.isBannerAdsRemoved()) {
                return; // Anúncio não deve aparecer
            }

            if (container == null) return;

        } catch (Exception e) {
        }

        // Banner removido, não exibe
        if (MyApp.core.isBannerAdsRemoved()) {
            return;
        }
        if(container == null) return;
        try {
            // Exibe o anúncio neste container
            applyAdVisibility(container, true);

            // Retoma os banners
            resumeBanners(null, false);
        } catch (Exception e) {
            // Ignora
        }
    }

    public void setForceBanner(boolean force) {
        // Example: when ads are blocked, forceBanner becomes true whatever force is, so
        // shouldSkipAds returns true.
        forceBanner = isAdsBlocked() || force;
    }

    /**
     * Registers the container once and gives it a hidden AdView without requesting an ad; loading
     * happens through loadBannerAd. Returns null when ads are blocked or setup fails.
     */
    public AdView addBanner(ViewGroup container) {
        if (container == null) {
            return null;
        }
        if (isAdsBlocked()) {
            ViewUtils.hideView(container);
            return null;
        }
        try {
            if (!bannerContainers.contains(container)) {
                bannerContainers.add(container);
            }
            AdView adView1 = getOrCreateAdView(container);
            toggleAdVisibility(container);
            return adView1;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Always leaves managers. Before the SDK is marked ready it returns early, so the containers
     * stay registered. Otherwise each container's AdView is destroyed, which may first create one,
     * and all banner state is reset.
     */
    public void destroy() {
        try {
            managers.remove(this);
        } catch (Exception e) {
        }
        try {
            if (!sdkInitialized) return;
            for (Object bannerContainer : bannerContainers) {
                ViewGroup container = (ViewGroup) bannerContainer;
                BaseAdView adView = getOrCreateAdView(container);
                if (adView == null) continue;
                try {
                    adView.destroy();
                } catch (Exception e) {
                }
            }
            clearAll();
            adView = null;
            currentContainer = null;
            adLoaded = false;
        } catch (Exception e) {
        }
    }

    /**
     * Drops the front of the queue and shows the new front. Example: [A, B] becomes [B] and shows
     * B; a one-entry queue ends empty with nothing shown.
     */
    public void showNextPendingBanner(Context context) {
        if (!sdkInitialized) return;
        if (isAdsBlocked()) return;

        if (adView == null) return;
        try {
            if (pendingContainers.isEmpty()) return;
            pendingContainers.remove(0);
            if (pendingContainers.isEmpty()) return;
            ViewGroup nextContainer = (ViewGroup) pendingContainers.get(0);
            showBanner(context, nextContainer);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the container's first AdView child, or creates one. A new AdView is sized from the
     * container and given a unit id from a string resource, with a test-mode resource. It gets the
     * shared listener and starts hidden.
     */
    public AdView getOrCreateAdView(ViewGroup container) {
        if (container == null) {
            return null;
        }
        try {
            if (isAdsBlocked()) {
                ViewUtils.hideView(container);
                return null;
            }
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                if (child instanceof AdView) {
                    return (AdView) container.getChildAt(i);
                }
            }
            Context context = container.getContext();
            AdView adView = new AdView(context);
            // Adding the view first does not affect sizing, since buildAdSize reads the
            // container's width, not the AdView's.
            container.addView(adView);
            AdSize adSize = buildAdSize(context, container);
            adView.setAdSize(adSize);
            String adUnitId = ViewUtils.getString(context, 2131820672);
            if (ViewUtils.isTestMode()) {
                adUnitId = ViewUtils.getString(context, 2131822460);
            }
            adView.setAdUnitId(adUnitId);

            adView.setAdListener(getAdListener(context, container));
            ViewUtils.hideView(adView);
            return adView;
        } catch (Exception e) {
            return null;
        }
    }

    public void refreshBanners() {
        updateAllVisibility();
    }

    /**
     * Builds the callback once, registers this instance in managers and starts the SDK. If the SDK
     * is already marked ready, the callback fires at once, which runs onReturnToForeground with a
     * null container.
     */
    public void initializeSdk(Context context) {
        try {
            if (MyApp.core.isAdsDisabled()) {
                return;
            }
            Context c = TtsController.getWrapContext(context);
            if (callback == null) {
                callback = new BannerCallback() {
                    @Override
                    public void onBannerLoaded(ViewGroup container) {
                        AdManager.this.onReturnToForeground(c);
                    }

                    @Override
                    public void onBannerFailed(ViewGroup container) {
                    }
                };
            }
            if (!managers.contains(this)) {
                managers.add(this);
            }
            if (!sdkInitialized) {
                boolean requested = ViewUtils.isAdsSdkReady(c);
                if (initRequested) return;
                // When isAdsSdkReady returns true, the SDK is marked ready immediately, and
                // initialize below still runs.
                if (requested) {
                    initRequested = true;
                    sdkInitialized = true;
                }
                // On completion onInitCompleted notifies each entry in managers.
                MobileAds.initialize(c, status -> {
                    onInitCompleted(status);
                });
                List<String> testDeviceIds = new ArrayList<>(ObjectListUtil.wrapAsList("B3EEABB8EE11C2BE770B684D95219ECB"));
                if (ViewUtils.isTestDeviceEnabled(c)) {
                    List<String> emulatorIds = ViewUtils.getStringList(c, 2130903126);
                    if (emulatorIds != null && !emulatorIds.isEmpty()) {
                        testDeviceIds.addAll(emulatorIds);
                    }
                }
                try {
                    RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                            .setTestDeviceIds(testDeviceIds)
                            .build();
                    // If building the test configuration throws, a configuration without test ids
                    // is applied instead.
                    MobileAds.setRequestConfiguration(requestConfiguration);
                } catch (Exception e) {
                    RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                            .build();
                    MobileAds.setRequestConfiguration(requestConfiguration);
                }
            } else {
                callback.onBannerLoaded(null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs only while this instance has no adView yet. Each refreshBanner call assigns adView, so
     * after the loop it points at the last container's AdView.
     */
    public void loadPendingBanners(Context context) {
        try {
            if (isAdsBlocked()) return;

            if (adView != null) return;

            if (bannerContainers.isEmpty()) return;

            for (Object bannerContainer : bannerContainers) {
                ViewGroup container = (ViewGroup) bannerContainer;
                refreshBanner(context, container, false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Hooks for banner load results. initializeSdk builds the implementation used here, which
     * reacts only to onBannerLoaded.
     */
    public static abstract class BannerCallback {
        public abstract void onBannerLoaded(ViewGroup container);

        public abstract void onBannerFailed(ViewGroup container);
    }

    /** Makes container the one the banner is shown in; null leaves none current. */
    public void setCurrent(ViewGroup container) {
        currentContainer = container;
    }

    /** Hides the ads of every registered container and shows their own views again. */
    public void hidePopups(Context context) {
        updateAllVisibility();
    }

    /** Takes the banner out of container: its AdView is destroyed and the container forgotten. */
    public void removeBanner(ViewGroup container) {
        if (container == null) {
            return;
        }
        try {
            // Walking backward keeps the indices not yet visited valid after removeViewAt.
            for (int x = container.getChildCount() - 1; x >= 0; x--) {
                View child = container.getChildAt(x);
                if (child instanceof AdView) {
                    ((AdView) child).destroy();
                    container.removeViewAt(x);
                }
            }
        } catch (Exception e) {
        }
        // Forgets the container in both lists, so it is no longer shown or queued.
        bannerContainers.remove(container);
        pendingContainers.remove(container);
        if (currentContainer == container) {
            currentContainer = null;
        }
    }
}
