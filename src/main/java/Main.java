/*
 * Runs the game as a MIDlet: the constructor reads application properties and probes camera
 * capture, and startApp shows Device.canvas, queues mode 1 and starts a thread running run(). Each pass of
 * run() folds pause requests into ms_bPausado, applies queued mode changes, runs the current
 * mode's update, repaints and then paces itself to whole ticks of ms_iMillisPerTick. Mode changes
 * are queued by StartMode under modeLock and applied only by InitModoSincrono on the game thread,
 * so a mode's update never runs before its init. Saved state is packed big-endian into the shared
 * recordBuffer and written to the GAM, LOK and SYS record stores. Localized strings are loaded per
 * menu screen from one resource into the shared strings array.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable so this same instance is the game thread's body; nearly all state is static,
 * and ms_Main holds the one instance for calls that need the MIDlet, such as getAppProperty,
 * platformRequest and resource loading.
 */
public class Main extends MIDlet implements Runnable //El MIDlet implementará la clase Runnable. El MIDlet contendrá dos hebras de ejecución: la principal
//y la hebra de ejecución de pantalla. El método run será el que marca el bucle principal del juego
{
	public static final String GAME_NAME = "PhilTaylorPD_08";

	/**
	 * Frames ya pintados en el canvas
	 */
	public static int ms_iFrame = 0;
	/**
	 * Whole ticks counted on the last loop pass; run() moves lastTickTime forward by this many
	 * times ms_iMillisPerTick.
	 */
	public static int ms_iFrameTicks = 0;
	public static int ms_iFrameRemainder = 0;
	public static long now = 0;//variable tiempo real actual
	public static long lastTickTime = 0;//variable tiempo del último tick
	public static long ms_lStartTime;
	//ticks por segundo
	public static final byte FPS_BASE = 20;
	public static final byte FPS_MENU = 20;
	public static final byte FPS_WMAP = 20;
	public static final byte FPS_GAME = 30;

	/**
	 * Starts at the menu rate; ms_iMillisPerTick is derived from it once at class init, so later
	 * rate changes must go through setTicksPerSecond to keep the two in step.
	 */
	public static int ticksPerSecond = FPS_MENU;

	/**
	 * Milisegundos transcurridos entre un tick y otro
	 */
	public static int ms_iMillisPerTick = 1000 / ticksPerSecond; // milliseconds per tick -> 1000ms / FPS

	//tiempo (en ms) que debe de pasar entre tick y tick antes de producirse un "autopause"
	public static final int MAX_FRAMETIME = 1500; // maximum time allowed between frames before autopause
	/**
	 * Tiempo transcurrido desde el último tick (en milisegundos)
	 */
	public static long ms_lTickTime = 0; // tick time since last tick

	/**
	 * Número de ticks procesados en el último segundo para informar al usuario
	 */
	public static int ms_iSecondFPS = 0; // current value of the counter with the number of processed frames each second
	/**
	 * Número de FPS procesados en el último segundo
	 */
	public static int ms_iFPS = 0; // last FPS display
	/**
	 * Temporizador que resetea el contador de FPS cada segundo
	 */
	public static int ms_iSeconds = 0; // timer that resets the FPS counter each second

	/**
	 * display que dará vida en el device al juego
	 */
	public static Display display;

	//booleanos
	public static boolean ms_bAutopauseAvailable = false; //permite utilizar la propiedad autopause

	public static boolean ms_bPausado = false; // flag para indicar que el midlet está pausado

	/**
	 * Pause and unpause are only requested here and applied by run() at the top of its next pass,
	 * so a request from the system thread takes effect between frames rather than in the middle of
	 * an update.
	 */
	public static boolean ms_bRequestPause = false; //flag informando que se ha solicitado pausar el midlet

	public static boolean ms_bRequestUnpause = false;

	public static boolean ms_bPauseMenu = false; // control state for the pause menu
	public static boolean ms_bMidletStarted = false; //booleano informando si el midlet ha sido iniciado

	/**
	 * booleano informando si se ha quitado ya el menú de pausa
	 */
	public static boolean ms_bUnpauseFirstFrame = false;


	public static boolean stopRequested = false;

	public static boolean extraFlag = false;

	/**
	 * Stored as byte 1 of the SYS record and copied into language on load; loadStrings overwrites it
	 * with the language id whenever it loads a segment other than 0.
	 */
	public static int savedLanguage = -1;

	/**
	 * The language setScreen loads strings in; reading the SYS record sets it together with
	 * GameFlow's choice, so the language list is shown only while none was saved.
	 */
	public static int language = 0;

	/**
	 * A full-version check: nothing in the game sets it.
	 */
	public static boolean fullVersion = false;

	/**
	 * loadStrings reads only element 0.
	 */
	public static String[] resourcePaths ={"/lng"};
	/**
	 * Arrays de tamaños de frase
	 */
	public static final int segmentSizes[] = {115, 236, 178};
	/**
	 * Tamaño max de strings
	 */
	public static final int totalStrings = segmentSizes[0] + segmentSizes[1] + segmentSizes[2];
	//Índice inicial de cada segmento
	public static final int segmentOffsets[] = {0, 115, 351};
	/**
	 * State of the menu, ESTADO MENÚ
	 */
	public static byte curState = -1;
	/**
	 * Almacenamiento de Frases. Array de totalStrings (529) strings
	 */
	public static String strings[] = new String[ totalStrings ];

	/**
	 * Captura de cámara soportada
	 */
	public static boolean cameraSupported;

	/**
	 * Indicador booleano que informa si la cámara está activada o no ("on" si).
	 */
	public static boolean cameraEnabled = false;

	/**
	 * string property que indica si la cámara está activada o no
	 * Dependiendo de "ms_Main.getAppProperty("Camera")"
	 */
	public String cameraProperty;

	//tabla con los códigos de los cheats de la aplicación
	public static final int cheatCodes[][] =
	{
		{50, 50, 50, 50},
		{51, 51, 51, 51}
	};

	/**
	 * State of checkCheats: 0 waits for Device.rawKey(42, false), 1 for 35, 2 for the first key of any
	 * cheatCodes row, 3 for the next key of the chosen row, and 4 means a whole row matched.
	 * cheatIndex is the chosen row and cheatKeyIndex the next column in it.
	 */
	public static int cheatStep = 0;
	public static int cheatIndex;
	public static int cheatKeyIndex = 0;

	/**
	 * cheatIndex of -1 means no row is chosen; cheatKeyIndex is set again when step 1 or 2
	 * succeeds.
	 */
	public static void resetCheatState()
	{

		cheatStep = 0;
		cheatIndex = -1;
	}

	/**
	 * Checks one step per call. Every case first drops back to 0 and raises the step only on a
	 * match, so any miss restarts the sequence. Example: 42, 35, 50, 50, 50, 50 on successive
	 * calls goes 0, 1, 2, 3 with row 0 and column 1, then columns 2, 3 and 4, and reaching 4 sets
	 * step 4. Step 4 is handled like 0 on the next call, so a completed cheat lasts until the next
	 * call.
	 */
	public static void checkCheats()
	{

		switch (cheatStep)
		{
			case 0:
			case 4:
				cheatStep = 0;
				if (Device.rawKey(42, false))
					cheatStep = 1;
				break;

			case 1:
				cheatStep = 0;
				if (Device.rawKey(35, false))
				{
					cheatStep = 2;
					cheatKeyIndex = 0;
				}
				break;

			case 2:
				cheatStep = 0;
				for (int i = 0; i < cheatCodes.length; ++i)
				{
					if (Device.rawKey(cheatCodes[i][0], false))
					{
						cheatStep = 3;
						cheatIndex = i;
						cheatKeyIndex = 1;
						// Returns on the first matching row; the rows differ in their first key,
						// so at most one row can match.
						return;
					}
				}
				break;

			case 3:
				cheatStep = 0;
				if (Device.rawKey(cheatCodes[cheatIndex][cheatKeyIndex], false))
				{
					cheatStep = 3;

					++cheatKeyIndex;
					if (cheatKeyIndex >= cheatCodes[ cheatIndex ].length)
					{
						cheatStep = 4;
					}
				}
				break;
		}
	}

	public static Main ms_Main = null; //instancia de este midlet


	// START - Mode Control
	/**
	 * Cola de modos de juego a crear
	 */
	public static int modeQueue[] = new int[4];
	/**
	 * StartMode sets currentMode at once, but the mode's init runs later on the game thread;
	 * modeApplied tells whether it has run.
	 */
	public static int currentMode;
	public static int previousMode;
	public static byte queuedModes = 0;
	public static boolean modeApplied = false;
	/**
	 * Guards modeQueue, queuedModes and modeApplied between StartMode callers and
	 * InitModoSincrono.
	 */
	public static Object modeLock = new Object();

	public static boolean userPaused = false;

	// END - Mode Control
	public static final int
			recordSize =
			1
					+  //Flag StageMenu.introSkipped
			StageMenu.tutorialCount + //Flags de StageMenu.tutorialPending
			4 + //StageMenu.extraCount
			4 + //StageMenu.score
			2 + 	//StageMenu.hitCount
			2 + 	//StageMenu.missCount
			2 + 	//StageMenu.bestStreak
			1 + //StageMenu.bonusCount
			1 + //StageMenu.rank
			1 + //StageMenu.playerCharacter
			StageMenu.rewardCount + //StageMenu.rewardProgress (byte)
			StageMenu.rewardCount * 2 + //StageMenu.rewardValues (short)
			9 + //StageMenu.stageStates
			  8 + //nombre
			  19 + //flags de GameFlow.ms_bRulesSeen
			  8 + //StageMenu.totalPlayTime (long)
			  1; //longitud del nombre
	/**
	 * Shared by all three saves. It is sized from the GAM layout, which adds up to 63 + StageMenu.tutorialCount +
	 * 3·StageMenu.rewardCount bytes; LOK and SYS use only its first two bytes.
	 */
	public static byte[] recordBuffer = new byte[ recordSize ];
	/**
	 * Shared by the record store helpers, each of which resets it before use.
	 */
	private static RecordStore recordStore = null;

	public static String dartSoundProp;
	public static boolean dartSound = false;

	//Scores
	public static boolean moreGamesEnabled = false;
	public static boolean scoresEnabled = false;

	public static String moreGamesUrl, scoresUrl;



	//Constructor
	public Main()
	{
		System.gc();

		ms_Main = this;
		ms_bPausado = false;
		ms_bRequestPause = false;
		ms_iFrame = 0;
		ms_bMidletStarted = false;
		System.gc();

		moreGamesEnabled = false;
		// More games is enabled only by a property longer than one character; an absent or
		// one-character value leaves it false.
		moreGamesUrl = ms_Main.getAppProperty("URL-MoreGames");
		if (moreGamesUrl != null)
		{
			if (moreGamesUrl.length() > 1)
				moreGamesEnabled = true;
		}

		// Only the exact value "true" enables scores; when the property is absent the flag keeps
		// its static value, false unless already set.
		scoresUrl = ms_Main.getAppProperty("URL-Scores");
		if (scoresUrl != null)
		{
			if (scoresUrl.equals("true"))
				scoresEnabled = true;
			else
				scoresEnabled = false;
		}

		// Dart sound defaults to on, and only the exact value "false" turns it off.
		dartSound = true;
		dartSoundProp = ms_Main.getAppProperty("Switch-DartSound");
		if ((dartSoundProp != null) && (dartSoundProp.equals("false")))
		{
			dartSound = false;
		}


		cameraSupported = false;
		cameraEnabled = false;
		// Capture is allowed only when the property is exactly "on"; without it cameraSupported
		// stays false and no probe is made.
		cameraProperty = ms_Main.getAppProperty( "Camera" );
		if (cameraProperty != null)
		{
			//Verificar si la captura de cámara está permitida
			cameraEnabled = cameraProperty.equals( "on" );
		}

		if (cameraEnabled)
		{
			//Si la cámara está permitida, comprobar si está soportada
			cameraSupported = "true".equals( System.getProperty("supports.video.capture") );

			// Creating a capture player serves as the probe: any exception marks capture
			// unsupported, and the player is closed without being started.
			if (cameraSupported)
			{
				try
				{
					Player player = Manager.createPlayer( "capture://video" );
					player.close();
					player = null;     //Garbage colection
				}
				catch (Exception e)
				{
					cameraSupported = false;
				}
			}
		}
		//Formatos de captura soportados por la cámara
		String video, photo;
		if (cameraSupported)
		{
			video = System.getProperty( "video.snapshot.encodings");
			photo = System.getProperty( "image.snapshot.encodings");
		}
		resetCheatState();


		// Constructs Device.canvas before startApp, which passes it to the display and later repaints it
		// from the game loop.
		new Device();
	}

	public void startApp()
	{
		System.gc();
		// Set on every call, the first start and each resume.
		ms_bUnpauseFirstFrame = true;
		if (!ms_bMidletStarted)
		{
			ms_bMidletStarted = true;
			display = Display.getDisplay(this);
			display.setCurrent(Device.canvas);
			System.gc();
			// Mode 1 is queued before the thread starts, so the first pass of run() applies it
			// through InitModoSincrono.
			StartMode(1, 0, false, false, 0);
			new Thread(this).start();
			
		}
		else
		{
			// Later calls come after pauseApp, so they only request an unpause.
			resume();
		}

	}

	public void pauseApp()
	{
		pause();
	}

	public void destroyApp(boolean unconditional)
	{
		// Ends the game loop: the host may keep the VM running after the MIDlet is destroyed.
		stopRequested = true;
	}

	public final void shutdown()
	{
		try
		{
			// Writes the SYS record before Sound.stop() and notifyDestroyed; an exception in any step is
			// swallowed and skips the steps after it.
			saveData(2);
			Sound.stop();
			destroyApp(true);
			notifyDestroyed();
			ms_Main = null;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * ticks must be between 1 and 1000: 0 throws here, and above 1000 the period becomes 0, which
	 * run() divides by. Example: FPS_GAME 30 gives 1000 / 30 = 33 ms, so the loop runs at about
	 * 30.3 ticks per second.
	 */
	public static void setTicksPerSecond(int ticks)
	{
		ticksPerSecond = ticks;
		ms_iMillisPerTick = 1000 / ticksPerSecond;
	}

	/**
	 * Método que se encarga de inicializar el modo
	 */
	public static void InitModoSincrono()
	{
		// Drains the queue in order, calling each mode's init, so after several queued changes
		// currentMode ends as the last one queued. Unknown mode numbers are skipped. modeApplied
		// becomes true only when the queue was not empty.
		synchronized (modeLock)
		{
			if (queuedModes > 0)
			{
				for (int i = 0; i < queuedModes; i++)
				{
					currentMode = modeQueue[i];
					switch (currentMode)
					{
						case 1:
							GameFlow.begin();
							break;
						case 2:
							StageMenu.enter();
							break;
						case 3:
							DartGame.enterState();
							break;
						case 4:
							GameScreen.start();
							break;
					}
				}
				queuedModes = 0;
				modeApplied = true;
			}
		}
	}

	/**
	 * Encola el modo indicado.
	 * Solo se usa el modo; el resto de parámetros se ignoran
	 */
	public static void StartMode(int mode, int unused2, boolean unused3, boolean unused4, int unused5)
	{
		// previousMode is updated only when leaving mode 1 or 2. modeQueue has four slots, so a
		// fifth StartMode before the next drain throws ArrayIndexOutOfBoundsException.
		if ((currentMode == 1) || (currentMode == 2))
		{
			previousMode = currentMode;
		}
		currentMode = mode;
		synchronized (modeLock)
		{
			modeApplied = false;
			modeQueue[queuedModes] = currentMode;
			queuedModes++;
		}

	}

	/**
	 * Bucle de ejecución del juego (desde que se inicia el midlet hasta ser terminado).
	 * Ver método MIDlet.startApp()
	 */
	public void run()
	{
		//bucle principal
		ms_iFrameTicks = 1; //el valor se optimiza en las primeras iteraciones del bucle
		// Base time for tick counting; it advances in whole ticks at the end of each pass.
		lastTickTime = System.currentTimeMillis(); //milisegundos

		// Called once on the game thread before the first pass.
		Sound.init();
		try
		{
			while (!stopRequested) //bucle principal del juego
			{ //Iniciar desde el estado básico requerido
				// If both requests arrive before the same pass, the pause is applied and then the
				// unpause, leaving the game running.
				if (ms_bRequestPause)
				{ //juego pausado por el usuario
					ms_bPausado = true;
					ms_bRequestPause = false;
				}

				if (ms_bRequestUnpause)
				{ //juego unpausado por el usuario
					ms_bPausado = false;
					ms_bRequestUnpause = false;
				}

				InitModoSincrono(); //incialización del nuevo modo si se ha solicitado

				MenuList.locked = false;

				if (!ms_bPausado) //no estamos pausados
				{
					// A mode queued but not yet initialized is not updated, though the frame is
					// still painted.
					if ((currentMode > 0) && modeApplied) //estamos en uno de los modos
					{
						// Exceptions from a mode update are dropped so one bad frame does not end
						// the loop.
						try
						{
							//ejecutamos el modo actual
							switch (currentMode)
							{
								case 1:
									GameFlow.update();
									break;
								case 2:
									StageMenu.update();
									break;
								case 3:
									DartGame.updateState();
									break;
								case 4:
									GameScreen.update();
									break;
							}
						}
						catch (Exception me)
						{
						}
					}

					Sound.tick();
					ms_iFrame++; //nº frames bucle
					// serviceRepaints blocks until the paint finishes, so the time measured below
					// includes drawing.
					Device.canvas.repaint();
					Device.canvas.serviceRepaints();
				}

				now = System.currentTimeMillis();
				// pause() only raises the request flags, so the pause menu takes effect on the
				// next pass.
				if ((now - lastTickTime) > MAX_FRAMETIME && ms_bAutopauseAvailable) //comprobamos tiempo desde último tick
				{
					ms_iFrameTicks = 1;
					pause();
				} //forzamos el menú de pausa si se tarda
				//más de 1,5 s en completar un tick

				//calculamos el nº de ticks para equilibrar la velocidad de dibujado en ligeras ralentizaciones o aceleraciones
				//de la máquina
				ms_iFrameTicks = (int) ((now - lastTickTime) / ms_iMillisPerTick);
				
				//si no ha transcurrido ningún tick se espera hasta completar uno
				if (ms_iFrameTicks <= 0)
				{
					// When less than one tick has passed, the loop spins with yield until one full
					// period has gone, then counts one tick. Example at 50 ms per tick: 120 ms
					// elapsed gives 2 ticks and moves lastTickTime by 100 ms, carrying the 20 ms
					// remainder; 30 ms elapsed gives 0, so it waits out the remaining 20 ms.
					ms_iFrameTicks = 1; //para la siguiente vuelta ya tenemos el número de ticks pequeño
					while ((ms_lTickTime = System.currentTimeMillis() - lastTickTime) < ms_iMillisPerTick)
					{
						Thread.yield();
					}
				}
				try
				{
					// Runs on every pass, even after the wait above.
					Thread.sleep(5L); //cedemos tiempo de cpu
				}
				catch (InterruptedException stopRequest)
				{
				}

				// Moving the base by whole ticks instead of setting it to now keeps the remainder,
				// so the average rate holds; after a long stall it jumps by many ticks at once.
				lastTickTime += ((ms_iFrameTicks * ms_iMillisPerTick)); //añadir al último tick el número de ticks transcurrido
				//desde la última vuelta multiplicado por los milisegundos que tarda cada tick
			}
		}
		catch (Exception e)
		{
		}
		// Reached when stopRequested ends the loop or an exception escapes it.
		ms_Main = null;
	}

	/**
	 * Lets a caller reset the base after a long gap, so run() does not count the gap as many
	 * elapsed ticks.
	 */
	public static void resetTickBase()
	{
		lastTickTime = System.currentTimeMillis();
	}

	public static void pause()
	{
		// In mode 4, pausing is skipped entirely once GameScreen.state reaches 1024; resume uses the same
		// guard.
		if ((currentMode != 4) || (GameScreen.state < 1024))
		{
			userPaused = true;
			ms_bRequestPause = true;
			ms_bPauseMenu = true;

			if ((currentMode > 0) && modeApplied)
			{
				if (currentMode == 3)
				{
					// When DartGame.currentState is 3, DartGame.requestState(2) runs before DartGame.clearStick().
					if (DartGame.currentState == 3)
					{
						DartGame.requestState(2);
					}
					DartGame.clearStick();
				}
			}

			if (currentMode == 4)
			{
				GameScreen.pause();
			}
			Sound.stop();
		}
	}

	public static void resume()
	{
		// Sets only the unpause request; modes 1 and 3 also reset GameFlow.ms_paintCounter to 0.
		if ((currentMode != 4) || (GameScreen.state < 1024))
		{
			userPaused = false;
			ms_bRequestUnpause = true;

			if ((currentMode > 0) && modeApplied)
			{
				if (currentMode == 1)
				{
					GameFlow.ms_paintCounter = 0;
				}
				else if (currentMode == 3)
				{
					GameFlow.ms_paintCounter = 0;
				}
			}
		}
	}

	public static long readLong(byte bytes[], int index)
	{
		//Los desplazamientos se calculan sobre long, ya que sobre int los de 32 o más se reducirían
		return ((((long) bytes[ index++] & 0xFF) << 56) +
				   (((long) bytes[ index++] & 0xFF) << 48) +
				   (((long) bytes[ index++] & 0xFF) << 40) +
				   (((long) bytes[ index++] & 0xFF) << 32) +
				   (((long) bytes[ index++] & 0xFF) << 24) +
				   (((long) bytes[ index++] & 0xFF) << 16) +
				   (((long) bytes[ index++] & 0xFF) << 8) +
				   (((long) bytes[ index++] & 0xFF)) );

	}

	/**
	 * Big-endian read, the inverse of writeInt; the 0xFF masks stop sign extension, so bytes 00 00
	 * 01 2C give 300.
	 */
	public static int readInt(byte bytes[], int index)
	{
		return (((bytes[ index++] & 0xFF) << 24) +
				   ((bytes[ index++] & 0xFF) << 16) +
				   ((bytes[ index++] & 0xFF) << 8) +
				   ((bytes[ index++] & 0xFF)) );
	}

	/**
	 * The cast back to short restores the sign, so bytes FF FE give -2.
	 */
	public static short readShort(byte bytes[], int index)
	{
		return (short ) (((bytes[ index++] & 0xFF) << 8) +
							   ((bytes[ index++] & 0xFF)) );
	}

	/**
	 * Big-endian. Each write method returns the bytes written so callers can add it to their
	 * running index.
	 */
	public static int writeLong(long value, byte bytes[], int index)
	{
		bytes[ index++ ] = (byte) ((value >> 56) & 0xFF);
		bytes[ index++ ] = (byte) ((value >> 48) & 0xFF);
		bytes[ index++ ] = (byte) ((value >> 40) & 0xFF);
		bytes[ index++ ] = (byte) ((value >> 32) & 0xFF);
		bytes[ index++ ] = (byte) ((value >> 24) & 0xFF);
		bytes[ index++ ] = (byte) ((value >> 16) & 0xFF);
		bytes[ index++ ] = (byte) ((value >> 8) & 0xFF);
		bytes[ index ] = (byte) (value & 0xFF);

		return 8;
	}

	public static int writeInt(int value, byte bytes[], int index)
	{
		bytes[ index++ ] = (byte) ((value >> 24) & 0xFF);
		bytes[ index++ ] = (byte) ((value >> 16) & 0xFF);
		bytes[ index++ ] = (byte) ((value >> 8) & 0xFF);
		bytes[ index ] = (byte) (value & 0xFF);

		return 4;
	}

	public static int writeShort(short s, byte bytes[], int index)
	{
		bytes[ index++ ] = (byte) ((s >> 8) & 0xFF);
		bytes[ index ] = (byte) (s& 0xFF);

		return 2;
	}

	/**
	 * Returns true when the steps complete or any RecordStoreException is thrown, and false only
	 * for other exceptions; writeStore writes only after a true result.
	 */
	public static boolean deleteStore(String ptrName)
	{
		recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore(ptrName, true);
			if (recordStore != null)
			{
				// Closed first: an open store cannot be deleted, and the record would be added to it.
				recordStore.closeRecordStore();
				recordStore = null;
				RecordStore.deleteRecordStore(ptrName);
			}
			return true;
		}
		catch (RecordStoreException e)
		{
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * 
	 * Lee los datos que se han almacenado en record.
	 *
	 * @param ptrName Nombre de record
	 */
	public static byte[] readStore(String ptrName)
	{
		byte[] storeBytes = null;

		recordStore = null;
		try
		{
			// Opens without creating, so a missing store throws, is passed to deleteStore and
			// returns null.
			recordStore = RecordStore.openRecordStore(ptrName, false);
			int numRecords = recordStore.getNumRecords(); //número de registros en el store

			// An empty store is deleted and reported as null, the same as a missing one.
			if (numRecords == 0)
			{
				recordStore.closeRecordStore();
				deleteStore(ptrName);
				return null;
			}
			
			// Record ids start at 1. Each pass overwrites storeBytes, so the last record is
			// returned; writeStore always leaves exactly one.
			for (int i = 0; i < numRecords; i++)
			{
				storeBytes = recordStore.getRecord(i + 1);
			}
			recordStore.closeRecordStore();
		}
		catch (Exception e)
		{
			// A store left open could not be deleted.
			try
			{
				recordStore.closeRecordStore();
			}
			catch (Exception closed)
			{
			}
			deleteStore(ptrName);
		}
		return storeBytes;
	}

	public static void writeStore(String ptrName, int sizeOfData)
	{
		// Replaces the store: it is deleted and recreated, and the first sizeOfData bytes of
		// recordBuffer are added as its single record.
		if (deleteStore(ptrName))
		{
			recordStore = null;

			try
			{
				recordStore = RecordStore.openRecordStore(ptrName, true);
				int size = recordStore.getSizeAvailable();
				// When space is short nothing is added, and the new store is left empty.
				if (sizeOfData > size)
				{
					//No hay suficiente espacio: no se guarda
				}
				else
				{
					recordStore.addRecord(recordBuffer, 0, sizeOfData);
				}
				recordStore.closeRecordStore();
			}
			catch (Exception e)
			{
				try
				{
					recordStore.closeRecordStore();
				}
				catch (Exception closed)
				{
				}
				deleteStore(ptrName);
			}
		}
	}

	public static void loadData(int ptr)
	{
		byte b[];
		int i = 0;

		// Fields are read in the order saveData writes them, so both methods must change together.
		if (ptr == 0) //Game
		{
			b = readStore("GAM");
			if (b != null)
			{
				StageMenu.introSkipped = b[i++] == 1;
				if (!StageMenu.introSkipped)
				{
					// StageMenu.resetIntro() runs when the first flag byte is not 1.
					StageMenu.resetIntro();
				}

				for (int j = 0; j < StageMenu.tutorialPending.length; j++)
				{
					StageMenu.tutorialPending[j] = b[i++] == 1;
				}

				StageMenu.extraCount = readInt(b, i);
				i += 4;
				StageMenu.score = readInt(b, i);
				i += 4;
				StageMenu.hitCount = readShort(b, i);
				i += 2;
				StageMenu.missCount = readShort(b, i);
				i += 2;
				StageMenu.bestStreak = readShort(b, i);
				i += 2;

				StageMenu.bonusCount = b[i++];
				StageMenu.rank = b[i++];
				StageMenu.playerCharacter = b[i++];

				for (int j = 0; j < StageMenu.rewardCount; j++)
				{
					StageMenu.rewardProgress[j] = b[i++];
				}

				for (int j = 0; j < StageMenu.rewardCount; j++)
				{
					StageMenu.rewardValues[j] = readShort(b, i);
					i += 2;
				}

				// StageMenu.unlockedStageCount ends as the number of the nine stageStates entries equal to 1.
				StageMenu.unlockedStageCount = 0;
				for (int j = 0; j < 9; j++)
				{
					StageMenu.stageStates[j] = b[i++];
					if (StageMenu.stageStates[j] == 1)
					{
						++StageMenu.unlockedStageCount;
					}
				}

				// The name has a length byte followed by a fixed 8-byte slot, so the index always
				// skips 8 bytes however long the name is.
				int nameLength = b[i++]; //longitud del nombre (hueco fijo de 8 bytes)
				GameFlow.ms_playerName = new String(b, i, nameLength);
				i += 8;

				for (int j = 0; j < 19; j++)
				{
					GameFlow.ms_bRulesSeen[j] = b[i++] == 1;
				}

				StageMenu.savedPlayTime = readLong(b, i);

				// Set after a GAM load and after a GAM save.
				GameFlow.ms_bCareerSaved = true;
			}
		}
		else if (ptr == 1) //Lok
		{
			b = readStore("LOK");
			if (b != null)
			{
				GameFlow.ms_unlockedGameTypes = b[i++];
				GameFlow.ms_bExtraHeroUnlocked = b[i++] == 1;
			}
		}
		else if (ptr == 2) //Sys
		{
			b = readStore("SYS");

			if (b != null)
			{
				// Byte 0 is the vibration flag and byte 1 the language id; language is the value
				// setScreen passes to loadStrings as langId.
				Device.vibrationEnabled = b[i++] == 1;
				savedLanguage = b[i];
				language = savedLanguage;
				GameFlow.ms_languageChoice = savedLanguage;
			}
		}
	}

	/**
	 * Guarda los datos de juego en store. Bien Game, LOK, internal
	 */
	public static void saveData(int ptr)
	{
		int i = 0;

		if (ptr == 0)//Game
		{
			// The write order must match loadData exactly.
			recordBuffer[ i++] = (byte) (StageMenu.introSkipped ? 1 : 0);

			for (int j = 0; j < StageMenu.tutorialPending.length; j++)
			{
				recordBuffer[ i++] = (byte) (StageMenu.tutorialPending[j]? 1 : 0);
			}

			i += writeInt(StageMenu.extraCount, recordBuffer, i);
			i += writeInt(StageMenu.score, recordBuffer, i);
			i += writeShort(StageMenu.hitCount, recordBuffer, i);
			i += writeShort(StageMenu.missCount, recordBuffer, i);
			i += writeShort(StageMenu.bestStreak, recordBuffer, i);

			recordBuffer[ i++ ] = StageMenu.bonusCount;
			recordBuffer[ i++ ] = StageMenu.rank;
			recordBuffer[ i++ ] = StageMenu.playerCharacter;

			for (int j = 0; j < StageMenu.rewardCount; j++)
			{
				recordBuffer[ i++] = StageMenu.rewardProgress[j];
			}

			for (int j = 0; j < StageMenu.rewardCount; j++)
			{
				i += writeShort(StageMenu.rewardValues[j], recordBuffer, i);
			}

			for (int j = 0; j < 9; j++)
			{
				recordBuffer[ i++] = StageMenu.stageStates[j];
			}

			// Each character is stored as its low 8 bits. The name must be at most 8 characters,
			// or it runs past its fixed slot.
			recordBuffer[ i++] = (byte) GameFlow.ms_playerName.length();
			for (int j = 0; j < GameFlow.ms_playerName.length(); j++)
			{
				recordBuffer[ i++] =  (byte) GameFlow.ms_playerName.charAt(j);
			}

			//El nombre ocupa un hueco fijo de 8 bytes, de ahí que se salte
			//lo que falte hasta completarlo
			i += 8 - GameFlow.ms_playerName.length();

			for (int j = 0; j < 19; j++)
			{
				recordBuffer[ i++] =  (byte) (GameFlow.ms_bRulesSeen[j]? 1 : 0);
			}

			i += writeLong(StageMenu.totalPlayTime, recordBuffer, i);

			// i now holds the total bytes written, so only that part of recordBuffer is stored.
			writeStore("GAM", i);

			GameFlow.ms_bCareerSaved = true;
		}
		else if (ptr == 1) //LOK
		{
			recordBuffer[ 0 ] = GameFlow.ms_unlockedGameTypes;
			recordBuffer[ 1 ] = (byte) (GameFlow.ms_bExtraHeroUnlocked? 1 : 0);

			writeStore("LOK", 2);

		}
		else if (ptr == 2) //Sys
		{
			recordBuffer[ 0 ] = (byte) (Device.vibrationEnabled? 1 : 0);
			recordBuffer[ 1 ] = (byte) savedLanguage;

			writeStore("SYS", 2);
		}
	}

	/**
	 * Abre la URL indicada y cierra el MIDlet
	 */
	public static void openUrl(String url)
	{
		try
		{
			// A failed platformRequest is ignored, and the MIDlet shuts down either way.
			ms_Main.platformRequest(url);
		}
		catch (Exception e)
		{
		}
		ms_Main.shutdown();
	}

	/**
	 * Establece el estado para cambio de pantalla en el menú
	 */
	public static void setScreen(byte state)
	{
		// Each range is a half-open [start, end) of indices within that segment; loadStrings adds
		// the segment offset. Example: case 1 loads segment 1 range {0, 63}, which covers global
		// index 157 (115 + 42) that gets the version appended.
		Gfx.textLines = null;
		switch (state)
		{
			case 0:
				// Segment 0 is loaded only once, while strings[0] is still null.
				if (strings[0] == null)
				{
					loadStrings(language, 0,
							   new short[][]
							   {
								 {0, 115}
							   });
					if (ms_Main.getAppProperty("MIDLET-Coin") != null)
					{
						String id = ms_Main.getAppProperty("MIDLET-Coin");
					}
				}
				break;
			case 1:
			{
				// clearStrings does nothing when the previous screen was 0, so strings kept from
				// it are loaded again on top.
				clearStrings();
				loadStrings(language, 0,
						   new short[][]
						   {
							 {0, 115}
						   });
				loadStrings(language, 1,
						   new short[][]
						   {
							 {0, 63},
							 {90, 95},
							 {109, 114},
							 {166, 173},
							 {228, (short) segmentSizes[1]}
						   });
				//Version
				strings[ 157 ] = strings[ 157 ] + (ms_Main.getAppProperty( "MIDlet-Version" ));

			}
			break;
			case 2:
				clearStrings();
				loadStrings(language, 0,
						   new short[][]
						   {
							 {0, 115}
						   });
				loadStrings(language, 1,
						   new short[][]
						   {
							 {54, (short) segmentSizes[1]},
							 {185, 191},
							 {193, 200},
							 {203, 225}
						   });
				loadStrings(language, 2,
						   new short[][]
						   {
							 {3, 7},
							 {13, 16}
						   });

				break;
			case 3:
				clearStrings();
				loadStrings(language, 0,
						   new short[][]
						   {
							 {0, 115}
						   });
				loadStrings(language, 1,
						   new short[][]
						   {
							 {54, 67},
							 {72, 76},
							 {109, (short) segmentSizes[1]}
						   });

				// The computed ranges each select one block: 117 + 5·x up to 5 strings further.
				// Example: DartGame.stageOpponents[DartGame.stageKind][0] = 2 gives segment 2 range [127, 132), global 478 to
				// 482. DartGame.rulesSprites[DartGame.gameType][0] is a global index turned into a single local string by
				// subtracting segmentOffsets[2].
				if (DartGame.gameMode == 0)
				{
					loadStrings(language, 2,
							   new short[][]
							   {
								 {0, 74},
								 {(short) (DartGame.rulesSprites[DartGame.gameType][0]- segmentOffsets[2]),
								 (short) (DartGame.rulesSprites[DartGame.gameType][0]- segmentOffsets[2]+1)},
								 {(short) (117 +
				 (short) (5 * DartGame.stageOpponents[DartGame.stageKind][0])),
				 (short) (117+
				 (short) (5 * DartGame.stageOpponents[DartGame.stageKind][0]) + 5)},
				 {(short) (117 + (short) (5 * DartGame.stageOpponents[DartGame.stageKind][1])),
				 (short) (117 + (short) (5 * DartGame.stageOpponents[DartGame.stageKind][1]) + 5)},
				 {(short) (117 + (short) (5 * DartGame.stageOpponents[DartGame.stageKind][2])),
				 (short) (117 + (short) (5 * DartGame.stageOpponents[DartGame.stageKind][2]) + 5)},
								 {86, (short) segmentSizes[2]}
							   });
				}
				else
				{
					loadStrings(language, 2,
							   new short[][]
							   {
								 {0, 74},
								 {(short) (DartGame.rulesSprites[DartGame.gameType][0]- segmentOffsets[2]),
								 (short) (DartGame.rulesSprites[DartGame.gameType][0]- segmentOffsets[2] + 1)},
								 {(short) (117+
				 (DartGame.opponentCharacter*5)), (short) (117+ (DartGame.opponentCharacter*5) +5)},
								 {86, (short) segmentSizes[2]}
							   });
				}

				break;
			case 4:
				loadStrings(language, 1,
						   new short[][]
						   {
							 {115, (short) segmentSizes[1]}
						   });
				loadStrings(language, 2,
						   new short[][]
						   {
							 {0, (short) segmentSizes[2]}
						   });
				break;
			case 5:
				clearStrings();
				loadStrings(language, 0,
						   new short[][]
						   {
							 {0, 115}
						   });
				loadStrings(language, 1,
						   new short[][]
						   {
							 {54, (short) segmentSizes[1]},
							 {185, 191},
							 {193, 200},
							 {203, 228}
						   });
				loadStrings(language, 2,
						   new short[][]
						   {
							 {3, 8},
							 {13, 21},
							 {28, 38},
							 {178, 180}
						   });
				break;
		}
		// Recorded after loading, so the next clearStrings sees the screen being left.
		curState = state;
	}

	/**
	 * Elimina los mensajes cargados a partir del 115, excepto el 178
	 * (no se borra si el estado actual es 0).
	 * */
	public static void clearStrings()
	{
		// Segment 0 (below 115) and index 178 are always kept.
		if (curState == 0)
		{
			return;
		}
		for (int i = 115; i < strings.length; i++)
		{
			if (i != 178)
			{
				strings[i] = null;
			}
		}
	}

	/**
	 * Carga los mensajes que hacen referencia a cada pantalla de juego
	 * para no andar todo el rato en memoria con todos los mensajes que hay en el juego.
	 * Solo se guardan los strings cuyos índices caen en alguno de los rangos indicados.
	 */
	public static void loadStrings(int langId, int what, short[][] ranges)
	{
		// The resource begins with one 4-byte big-endian offset per group, where group = langId·3
		// + what. Example: langId 1 and what 2 give group 5: the reader skips 20 bytes, reads the
		// offset and then skips ofs − 24 more to reach that group.
		int group = (langId * 3) + what;
		int ofs = 0;
		try
		{
			int i, j, k;
			DataInputStream in = new DataInputStream(ms_Main.getClass().getResourceAsStream(resourcePaths[0]));

			in.skip(group * 4);
			ofs = in.readInt();
			in.skip(ofs - (group * 4) - 4);

			// The group holds a string count, then the longest string's length, which sizes the
			// shared char buffer.
			int nStrings = in.readShort();
			int strLengths[] = new int[nStrings];
			char str[] = new char[in.readShort()];
			for (i = 0; i < nStrings; i++)
			{
				strLengths[i] = in.readByte();
				// Lengths use one byte, or two when the high bit is set: the low 7 bits plus the
				// next byte shifted left 7. Example: 0x85 followed by 0x02 gives 5 | 2 << 7 = 261.
				if ((strLengths[i] & 0x80) != 0)
				{
					strLengths[i] = (strLengths[i] & 0x7F) | (in.readByte() << 7);
				}
			}

			for (i = 0; i < nStrings; i++)
			{
				j = 0;
				while (j < strLengths[i])
				{
					// Each byte is one character from 0 to 255. Every string is read because the
					// stream only goes forward, but only those inside a range are stored.
					if (((k = in.readByte()) < 0))
					{
						k = 256 + k; // (byte Unicode)
					}
					str[j] = (char) k;
					j++;
				}
				for (j = 0; j < ranges.length; j++)
				{
					if (i >= ranges[j][0] && i < ranges[j][1])
					{
						strings[i + segmentOffsets[what]] = new String(str, 0, strLengths[i]);
					}
				}
			}
			in.close();
		}
		catch (Exception e)
		{
		}

		//Se recuerda el idioma cargado
		if (what != 0)
		{
			// Updated even when loading failed.
			savedLanguage = langId;
		}
		System.gc();
	}

	/**
	 * Plays the dart-landing sound.
	 */
	public static void buzz()
	{
		Sound.play((byte) 4, false, 0);
	}

	/**
	 * Método que comprueba la entrada del usuario
	 */
	public static boolean checkInput(int inKey, boolean clear)
	{
		// Each case is true when one of its keys reports through Device.rawKey or Device.gameKey
		// and none of its excluded keys does. Cases 2, 3, 4 and 6 pass false for the excluded
		// keys, so those are checked without clearing. Any other inKey is a raw key code.
		boolean returnVal = false;
		switch (inKey)
		{
			case 0:
				returnVal = (Device.rawKey(116, clear) || Device.gameKey(1, clear))
						   && (!Device.rawKey(117, clear) && !Device.rawKey(114, clear));
				break;

			case 1:
				returnVal = (Device.rawKey(98, clear) || Device.gameKey(6, clear))
						   && (!Device.rawKey(109, clear) && !Device.rawKey(118, clear));
				break;

			case 2:
				returnVal = (Device.rawKey(102, clear) || Device.gameKey(2, clear))
						   && (!Device.rawKey(100, false) && !Device.rawKey(104, false));
				break;

			case 3:
				returnVal = (Device.rawKey(104, clear) || Device.gameKey(5, clear))
						   && (!Device.rawKey(103, false) && !Device.rawKey(107, false));
				break;

			case 4:
				returnVal = (Device.keyDown( 0 ) || Device.gameKey(8, clear) || Device.rawKey(103, clear) )
						   && (!Device.rawKey(102, false) && !Device.rawKey(106, false));
				break;
			case 5:
				returnVal = Device.keyDown( 1 );
				break;
			case 6:
				returnVal = (Device.gameKey(8, clear) || Device.rawKey(103, clear))
						   && (!Device.rawKey(102, false) && !Device.rawKey(106, false));
				break;
			case 7:
				returnVal = Device.rawKey(55, clear);
				break;
			case 8:
				returnVal = Device.rawKey(57, clear);
				break;
			case 9:
				returnVal = Device.rawKey(49, clear);
				break;
			case 10:
				returnVal = Device.rawKey(51, clear);
				break;
			default:
				returnVal = Device.rawKey(inKey, clear);
				break;
		}
		return returnVal;
	}
}
