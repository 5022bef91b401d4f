/*
 * Decides once per session whether to ask the player to rate the game, and shows a three-button
 * dialog in the device language. recordLaunch counts launches and stores the first-launch time in
 * a private preferences file, and sets a session flag once enough launches and time have passed;
 * isEligible adds a minimum profile level. promptIfEligible shows the dialog at most once per
 * process. The dialog reads promptStrings, which loadPromptStrings fills, so recordLaunch or
 * loadPromptStrings must run before showDialog. Rate and No persist a flag that stops future
 * prompts, while Later only clears the dialog state.
 */
package app.rating;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import game.engine.ByteCodec;
import game.jewelxmas.GameState;
import game.jewelxmas.ObfuscatedStrings;
import smpxg.jewelxmas_lite.R;

public class RateAppPrompt {

	/**
	 * Null until loadPromptStrings runs; afterwards holds the array chosen for the default
	 * language.
	 */
	public static String[] promptStrings;


	/**
	 * Days that must pass after the first recorded launch; recordLaunch converts it to
	 * milliseconds, so 1 day is 86,400,000 ms.
	 */
	private static int daysBeforePrompt = 1;
	private static int minLevel = 4;//at least level 4
	private static int minLaunches = 5;//be launched at least 5 times
	private static boolean launchRecorded = false;//to make sure we only increase the launch count once per app session
	/**
	 * Result of the launch-count and time checks from this session's recordLaunch; isEligible also
	 * requires the profile level.
	 */
	private static boolean eligible = false;
	/**
	 * Set by promptIfEligible so the dialog is offered only once per process, even while
	 * eligibility stays true.
	 */
	private static boolean promptShown = false;


	/**
	 * record launch and determine if eligible
	 */
	public static void recordLaunch(){
		// Only the first call per process counts a launch; later calls leave eligible as it was.
		if( launchRecorded){
			return;
		}
		launchRecorded = true;
		// Loaded here so the strings are ready before any dialog is built.
		loadPromptStrings();
		// Reset before the checks so an early return or an exception leaves the player ineligible.
		eligible = false;
		try {
			SharedPreferences prefs =  GameState.mainActivity.getSharedPreferences("rateappplease",
					Context.MODE_PRIVATE);

			// Set by the Rate or No button; once true, launches are no longer counted and
			// eligibility stays false.
			boolean dontRemindAgain = prefs.getBoolean("dontshowagain", false);
			if (dontRemindAgain){
				return;
			}

			SharedPreferences.Editor editor = prefs.edit();
			// Counts launches across sessions: the fifth session reads 4 and stores 5.
			long launches = prefs.getLong("launch_count", 0) + 1;
			editor.putLong("launch_count", launches);

			//now check when users started playing and if they should be prompted
			Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
			// 0 is the default and means no first launch is stored yet; the current time then
			// starts the waiting period.
			if (date_firstLaunch == 0) {
				date_firstLaunch = ByteCodec.currentTimeMillis();
				editor.putLong("date_firstlaunch", date_firstLaunch);
			}

			// commit writes synchronously, so the new count and any first-launch time are stored
			// before the checks.
			editor.commit();
			// Example: on the fifth launch, with one day required, the player becomes eligible
			// only if at least 86,400,000 ms have passed since the first launch.
			if( launches >= minLaunches ){
				if (ByteCodec.currentTimeMillis() >= date_firstLaunch + (daysBeforePrompt * 24 * 60 * 60 * 1000)) {
					eligible = true;
				}
			}
		}catch(Exception e){
			// Any exception is logged and leaves eligible false, as set above.
			GameState.logError(e);
		}
	}

	/**
	 * Shows the dialog without checking eligibility; promptIfEligible is the guarded path.
	 */
	public static void showPrompt(){
		showDialog(GameState.mainActivity);
	}

	/**
	 * Returns early once promptStrings is set, so the table is built only once per process.
	 */
	public static void loadPromptStrings(){
		if( promptStrings != null){
			return;
		}
		// Maps a language code to four strings: message, rate label, decline label and later
		// label, in that order.
		Map<String,String[]> strings = new HashMap<String, String[]>();
		strings.put("en", new String[]{"If you enjoy using %s, would you mind taking a moment to rate it? It won't take more than a minute. Thanks for your support!","Rate","No, thanks","Remind me later"});
		strings.put("ro", new String[]{"Dac\u0103 \u00ee\u021bi place %s, acord\u0103-i o not\u0103 te rog, nu dureaz\u0103 mult. Mul\u021bumim pentru sus\u021binere!","Acord\u0103 not\u0103","Nu, mul\u021bumesc","Adu-mi aminte mai t\u00e2rziu"});
		strings.put("ca", new String[]{"Si li agrada utilitzar %s, li importaria prendre’s un moment per a valorar-lo? No trigarà més d’un minut. Gràcies por la seva col·laboració!","Valorar","No, gràcies","Recordar-m’ho més tard"});
		strings.put("vi", new String[]{"Cảm ơn bạn đã sử dụng ứng dụng %s trong thời gian qua, bạn có thể dành chút thời gian để đánh giá ứng dụng trong GooglePlay không?","Đánh giá","Không, xin cảm ơn","Hãy nhắc nhở tôi sau"});
		strings.put("tr", new String[]{"E\u011fer %s uygulamas\u0131n\u0131 kullanmaktan keyif al\u0131yorsan\u0131z, onu de\u011ferlendirmek i\u00e7in zaman ay\u0131rabilir misiniz? Deste\u011finiz i\u00e7in te\u015fekk\u00fcr ederiz!","Uygulamasını değerlendir","Hayır, teşekkürler","Daha sonra hatırlat"});
		strings.put("hu", new String[]{"Ha tetszik a %s, ne felejtsd el értékelni az Google Play-ban! Csak egy perc az egész. Köszönet a támogatásért!","\u00e9rt\u00e9kel\u00e9se","Most inkább nem","Emlékeztess később"});
		strings.put("th", new String[]{"ถ้าคุณกำลังใช้ %s โปรดสละเวลาสักครู่ในการให้อันดับแก่เรา คุณจะเสียเวลาไม่เกินหนึ่งนาที ขอบคุณสำหรับการสนับสนุน!","ให้อันดับ","ไม่ ขอบคุณ","เตือนฉันภายหลัง"});
		strings.put("id", new String[]{"Jika anda menyukai %s, maukah anda memberikan rating kepada aplikasi ini? Rating hanya memakan waktu kurang dari 1 menit. Terimakasih untuk dukungan anda!","Rating","Tidak, terimakasih","Silakan ingatkan saya lagi"});
		strings.put("de", new String[]{"Sie nutzen %s gerne? Dann nehmen Sie sich bitte für eine Bewertung einen Moment Zeit! Es dauert nicht länger als eine Minute. Vielen Dank!","Bewerte","Nein, danke","Später erinnern"});
		strings.put("zh", new String[]{"如果你喜欢使用%s，你介意花一点时间给它评分吗？不会超过一分钟。感谢您的支持！","给%s评分","不，谢谢","稍后提醒我"});
		strings.put("fi", new String[]{"Jos käytät mielelläsi %s, voisitko käyttää hetken ja arvostella sen? Se ei kestä minuuttia kauempaa. Kiitos tuestasi!","Arvioi","Ei kiitos","Muistuta minua myöhemmin"});
		strings.put("pt", new String[]{"Se você gosta de usar o %s, que tal avaliá-lo? Não levará mais de um minuto. Agradecemos o seu apoio!","Avaliar","Não, obrigado","Mais tarde"});
		strings.put("sv", new String[]{"Om du gillar att använda %s, kan du tänka dig att betygsätta det åt oss? Det tar bara en minut. Tack för hjälpen!","Betygsätt","Nej tack","Påminn mig senare"});
		strings.put("fr", new String[]{"Si vous aimez %s, voulez-vous prendre un moment pour l'évaluer ? Cela ne vous prendra pas plus d'une minute. Merci de votre soutien !","Évaluer","Non, merci","Me rappeler plus tard"});
		strings.put("sk", new String[]{"Pokiaľ sa Vám páči aplikácia %s, mohli by ste ju prosím ohodnotiť v Google Play? Zaberie to len chvíľu. Vďaka za Vašu podporu!","Ohodnotiť","Nie, ďakujem","Pripomenúť neskôr"});
		strings.put("da", new String[]{"Hvis du synes om at bruge %s, vil du have noget imod at bruge et kort øjeblik på at bedømme det? Det tager kun et minut. Tak for din støtte!","Bedøm","Nej tak","Påmind mig senere"});
		strings.put("it", new String[]{"Se ti piace %s, perché non dedichi qualche istante a darne una valutazione sull'Google Play? Non richiederà più di un minuto. Grazie per il supporto!","Valuta","No, grazie","Ricordamelo più tardi"});
		strings.put("ms", new String[]{"Jika anda suka %s, bolehkah luangkan sedikit masa untuk beri penarafan? Tak sampai seminit pun. Terima kasih atas sokongan anda!","Tarafkan","Terima kasih saja","Ingatkan saya lain kali"});
		strings.put("ko", new String[]{"%s 사용이 맘에 드셨나요? 잠시만 시간을 내서 평가를 부탁드리겠습니다. 감사합니다!","평가하기","평가하지 않겠습니다","다음에 평가하겠습니다"});
		strings.put("ar", new String[]{"إذا كنت تستمع باستخدام %s، فهل تمانع بأن تأخذ دقيقة من وقتك لتقيمه؟ لن يستغرق الأمر أكثر من دقيقة. شكرا لدعمك!","قيم","لا شكرا","ذكرني لاحقا"});
		strings.put("he", new String[]{"אם נהנת להשתמש ב %s, האם תסכים לדרג אותה? זה לא יקח יותר מדקה. תודה על התמיכה!","\u05d3\u05e8\u05d2 \u05d0\u05ea","\u05dc\u05d0 \u05ea\u05d5\u05d3\u05d4","מאוחר יותר"});
		strings.put("cs", new String[]{"Pokud se Vám aplikace %s líbí, mohli byste ji prosím ohodnotit v Google Play? Zabere to jen chvilku. Díky za Vaši podporu!","Ohodnotit","Ne, díky","Možná později"});
		strings.put("el", new String[]{"Αν σου αρέσει το %s, θα μπορούσες να αφιερώσεις μια στιγμή για να το βαθμολογήσεις Η διαδικασία είναι πολύ σύντομη. Ευχαριστούμε για τη στήριξη!","Βαθμολόγηση","Όχι, ευχαριστώ","Υπενθύμιση αργότερα"});
		strings.put("nb", new String[]{"Hvis du liker å bruke %s, kan du ta deg et øyeblikk for å vurdere den? Det vil ikke ta mer enn ett minutt. Takk for din støtte!","Vurder %s","Nei, takk","Påminn meg senere"});
		strings.put("pl", new String[]{"Je\u017celi podoba Ci si\u0119 korzystanie z %s, mo\u017ce zechcia\u0142by\u015b po\u015bwi\u0119ci\u0107 chwil\u0119 czasu, aby oceni\u0107 aplikacj\u0119? Nie zajmie Ci to wi\u0119cej ni\u017c minut\u0119. Dzi\u0119kujemy za pomoc!","Oceń","Nie, dziękuję","Przypomnij później"});
		strings.put("ru", new String[]{"Если Вам нравится %s, пожалуйста, поставьте свою оценку. Это займет у Вас не больше одной минуты.\n Спасибо за поддержку!","Оценить","Нет, спасибо","Напомнить позже"});
		strings.put("es", new String[]{"Si le gusta utilizar %s, ¿le importaría valorarlo? No le llevará más de un minuto. ¡Gracias por su colaboración!","Valorar","No, gracias","Recordar más tarde"});
		strings.put("ja", new String[]{"楽しんでいただけたならば簡単なご意見をお願いします。%sを評価しますか？","%sの評価","いいえ","後で見る"});
		strings.put("nl", new String[]{"Als het gebruik van %s je bevalt, zou je dan een momentje de tijd willen nemen om het te beoordelen? Het duurt nog geen minuut. Bedankt voor je steun!","Beoordelen","Nee, bedankt","Herinner me er later aan"});

		// Example: a default locale of fr_CA gives "fr" and the French array; an unlisted code
		// falls back to "en".
		String lang = Locale.getDefault().getLanguage().toLowerCase();
		// The platform may report Hebrew and Indonesian by their legacy codes.
		if( lang.equals("iw")) lang = "he";
		if( lang.equals("in")) lang = "id";
		if( strings.containsKey(lang)){
			promptStrings = strings.get(lang);
		}else{
			promptStrings = strings.get("en");
		}
	}

	/**
	 * Both checks must hold; a profile below level 4 is never eligible. Reads GameState.gameData
	 * and its current profile.
	 */
	public static boolean isEligible(){
		return GameState.gameData.getCurrentProfile().level >= minLevel && eligible;
	}



	/**
	 * Shows the "Rate App" prompt
	 *
	 * @param aContext Context
	 */

	public static void showDialog(final Context aContext) {
		// The dialog is built with GameState.mainActivity; aContext is only null-checked and used
		// to start the store intent.
		if (aContext != null) {
			// Package id for the store link: decodeString(1) with "_lite" appended.
			final String appPackageName = ObfuscatedStrings.decodeString(1)+"_lite";
			// Dialogs must be built on the UI thread, so this method can be called from the game
			// thread.
			GameState.mainActivity.runOnUiThread(new Runnable(){
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(GameState.mainActivity);
					builder.setIcon(R.drawable.alert_dialog_icon);
					builder.setTitle("Jewellust Xmas Free");
					// Not cancelable, so the dialog closes only through a button, and each button
					// clears dialogShowing.
					builder.setCancelable(false);
					// Needs promptStrings loaded; index 0 is the message, with %s replaced by the
					// title.
					builder.setMessage(String.format(Locale.ENGLISH, promptStrings[0], "Jewellust Xmas Free"));
					// The rate label is formatted too, because some languages (zh, nb, ja) put the
					// app name in it; labels without %s pass through unchanged.
					builder.setPositiveButton(String.format(Locale.ENGLISH, promptStrings[1], "Jewellust Xmas Free"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences prefs = GameState.mainActivity.getSharedPreferences("rateappplease", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = prefs.edit();
							// Every button first resumes the game thread, if the engine and its
							// thread exist, and clears dialogShowing.
							if (GameState.gameEngine != null) {
								if (GameState.gameEngine.getThread() != null) {
									GameState.gameEngine.getThread().unpause();
								}
							}
							GameState.dialogShowing = false;
							if (editor != null) {
								// With this flag stored, every later recordLaunch returns early,
								// so the prompt never appears again.
								editor.putBoolean("dontshowagain", true);
								editor.commit();
							}

							// FLAG_ACTIVITY_NEW_TASK lets the store open from any context, not
							// only an activity.
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setData(Uri.parse("market://details?id="
									+ appPackageName));
							// Without a store to open the link, the game carries on.
							try {
								aContext.startActivity(intent);
							} catch (ActivityNotFoundException e) {
							}
						}
					});

					// The neutral button carries the decline label (index 2) and, like Rate, stops
					// future prompts, but opens no store.
					builder.setNeutralButton(promptStrings[2], new DialogInterface.OnClickListener() {


						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences prefs = GameState.mainActivity.getSharedPreferences("rateappplease", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = prefs.edit();
							if (GameState.gameEngine != null) {
								if (GameState.gameEngine.getThread() != null) {
									GameState.gameEngine.getThread().unpause();
								}
							}
							GameState.dialogShowing = false;
							if (editor != null) {
								editor.putBoolean("dontshowagain", true);
								editor.commit();
							}
						}

					});

					// The negative button carries the later label (index 3) and stores nothing, so
					// a later session with enough launches can prompt again.
					builder.setNegativeButton(promptStrings[3], new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (GameState.gameEngine != null) {
								if (GameState.gameEngine.getThread() != null) {
									GameState.gameEngine.getThread().unpause();
								}
							}
							GameState.dialogShowing = false;
						}
					});
					// Set just before showing; each of the three buttons sets it back to false.
					GameState.dialogShowing = true;
					builder.show();
				}
			});
		}
	}



	/**
	 * Returns true only when it shows the dialog. promptShown is set before showing, so the dialog
	 * is not retried this process even if showDialog gets a null activity and does nothing.
	 */
	public static boolean promptIfEligible(){
		if( !isEligible() || promptShown ){
			return false;
		}
		promptShown = true;
		showPrompt();
		return true;
	}
}
