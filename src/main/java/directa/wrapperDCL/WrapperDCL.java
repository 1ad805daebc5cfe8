package directa.wrapperDCL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class WrapperDCL {
	private final static String os_name = System.getProperty("os.name");

	// Radice dei file sul CDN.
	private static final String CDN_BASE = "https://cdn.broker.example/uxtrader/dcl/";
	// Linea usata quando non ne viene indicata una.
	private static final String LINEA_DEFAULT = "Produzione";

	// Versione del wrapper letta dal manifest del jar, "sviluppo" se assente.
	static String versione() {
		String v = WrapperDCL.class.getPackage().getImplementationVersion();
		return (v == null || v.trim().isEmpty()) ? "sviluppo" : v.trim();
	}

	// Base del CDN per la linea scelta: la radice da -Ddirecta.cdn oppure
	// DIRECTA_CDN, con ripiego su CDN_BASE; la linea da -Ddirecta.linea oppure
	// DIRECTA_LINEA, con ripiego su Produzione.
	static String baseUrl() {
		return impostazione("directa.cdn", "DIRECTA_CDN", CDN_BASE)
				+ impostazione("directa.linea", "DIRECTA_LINEA", LINEA_DEFAULT) + "/";
	}

	// Valore dalla proprieta' di sistema, altrimenti dalla variabile
	// d'ambiente, altrimenti il ripiego.
	private static String impostazione(String proprieta, String variabile, String ripiego) {
		String valore = System.getProperty(proprieta);
		if (valore == null || valore.trim().isEmpty()) {
			valore = System.getenv(variabile);
		}
		if (valore == null || valore.trim().isEmpty()) {
			valore = ripiego;
		}
		return valore.trim();
	}

	public static void main(String[] args) {
		System.out.println("Versione Wrapper DCL " + versione());

		// 3 casistiche possibili: senza parametri, 1 parametro file , 2 o piu' parametri user password ecc ..
		if (args.length == 0) {
			args = new String[4];
			System.out.println("Nessun parametro in ingresso inserirli:");

			Scanner sc = new Scanner(System.in);
			System.out.println("Insert user-code:");
			args[0] = sc.next();
			System.out.println("Insert password:");
			args[1] = sc.next();
			System.out.print("Inserire modo: p : produzione | -test : ambiente di test ! -demo : ambiente demo ");
			args[2] = sc.next();

			preparaEAvvia(args[0], args[1], args[2]);
		} else
			if (args.length == 1) {
				
				System.out.println("Partenza da file - da prendere il percorso file");

				String file_path = args[0];
				String contenuto = file2String(file_path).trim();
				String[] cont_split = contenuto.split(";");

				String user = cont_split[0];
				String password = cont_split[1];

				String specialmode = "";
				if (cont_split.length > 2) {
					System.out.println("Forse abbiamo il modo");
					specialmode = cont_split[2];
				}

				preparaEAvvia(user, password, specialmode);
			} else {

				System.out.println("Versione utente e password");

				String user = args[0];
				String password = args[1];
				
				String specialmode = "";
				
				System.out.println(args.length);
				
				if (args.length > 2) {
					System.out.println("Potrebbe essere il nostro caso specifico");
					specialmode=args[2];
				}				
				
				preparaEAvvia(user, password, specialmode);
			}
	}

	private static void createFolderTree() {
		System.out.println("Andiamo a creare le cartelle necessarrie");
		File top_folder = new File(System.getProperty("user.home") + "/.directa");
		if (!top_folder.exists()) {
			new File(System.getProperty("user.home") + "/.directa").mkdirs();

		} else {
			System.out.println("Top folder gia' esiste");
		}

		System.out.println(System.getProperty("user.home") + "/.directa/engine");
		File engine_folder = new File(System.getProperty("user.home") + "/.directa/engine");
		if (!engine_folder.exists()) {
			new File(System.getProperty("user.home") + "/.directa/engine").mkdirs();
		} else {
			System.out.println("Engine folder gia' esiste");
		}

	}

	// I due jar scaricati dal CDN: se il download fallisce si usa la copia
	// locale gia' presente, se manca anche quella la DCL non parte.
	private static final String[] FILE_NECESSARI = { "Engine.jar", "gson.jar" };

	// Documentazione e licenza: non servono per far partire l'engine, se non
	// si riescono a scaricare si prosegue comunque.
	private static final String[] FILE_ACCESSORI = { "README.md",
			"ApacheLICENSE-2.0.txt" };

	private static File engineDir() {
		return new File(System.getProperty("user.home") + "/.directa/engine");
	}

	// Scarica un file su un temporaneo e lo mette al suo posto solo se il
	// download e' andato a buon fine; altrimenti ripiega sulla copia locale,
	// se presente.
	static boolean scarica(String nome) {
		File dest = new File(engineDir(), nome);
		File tmp = new File(engineDir(), nome + ".parziale");

		long dt = metodo_due(baseUrl() + nome, tmp.getPath(), true);
		if (dt >= 0 && tmp.length() > 0) {
			try {
				Files.move(tmp.toPath(), dest.toPath(),
						StandardCopyOption.REPLACE_EXISTING);
				return true;
			} catch (IOException e) {
				System.out.println("Non riesco a mettere " + nome + " al suo posto: " + e);
			}
		}
		tmp.delete();

		if (dest.isFile() && dest.length() > 0) {
			System.out.println("ATTENZIONE: " + nome + " non scaricato, proseguo con la copia locale");
			return true;
		}
		System.out.println("ERRORE: " + nome + " non scaricato e non presente in locale");
		return false;
	}

	// Scarica jar e accessori. Torna true solo se i due necessari ci sono
	// davvero (scaricati o gia' presenti); l'esito degli accessori non conta.
	static boolean downloadResources() {
		System.out.println("Scarico da " + baseUrl());
		boolean pronti = true;
		for (String f : FILE_NECESSARI) {
			pronti = scarica(f) && pronti;
		}
		for (String f : FILE_ACCESSORI) {
			scarica(f);
		}
		return pronti;		
	}

	private static void preparaEAvvia(String user, String password,String specialmode) {
		createFolderTree();
		if (!downloadResources()) {
			// senza i due jar l'engine non puo' partire
			System.out.println("Impossibile avviare la DCL: mancano i file necessari.");
			System.exit(1);		
		}
		startDCLwithUserPassword(user, password, specialmode);
	}

	
	private static void startDCLwithUserPassword(String user,String password, String specialmode) {
		List<String> command = new ArrayList<>();

		String home_path = System.getProperty("user.home");

		System.out.println("Workstation -> " + os_name);
		
		command.add("java");
		try {
			command.add("-classpath");

			command.add(home_path + File.separator + ".directa" + File.separator + "engine" + File.separator + "Engine.jar" +  File.pathSeparator + home_path + File.separator + ".directa" + File.separator + "engine"+ File.separator +  "gson.jar"  );

			command.add("directa.standalone.StartEngine");
			command.add(user);
			command.add(password);
			command.add("-log");
			command.add("-mc");
			command.add(specialmode);

			// la password non va mostrata in console
			List<String> comandoLog = new ArrayList<>(command);
			comandoLog.set(5, "****");
			System.out.println("Esegui - " + comandoLog.toString());

			ProcessBuilder builder = new ProcessBuilder(command);
			builder.inheritIO();
			try {
				Process process = builder.start();
				int exitCode = process.waitFor();
				System.out.println("Esito process: " + exitCode);
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.out.println("Fine del comando avvio - GO DCL!");
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Problemi partenza Engine.jar");
		}
	}

// leggere file e creare stringa con file2String
	private static String file2String(String fileName) {
		String content = "";
		try {
			content = new String(Files.readAllBytes(Paths.get(fileName)));
		} catch (Exception e) {
			e.printStackTrace();
			// senza il file non ci sono utente e password
			System.out.println("Impossibile leggere il file " + fileName);
			System.exit(1);
		}
		return content;
	}

	// Scarica in_url in localPath e torna i millisecondi del download, -1 se
	// fallisce o se i byte scritti non corrispondono alla lunghezza
	// dichiarata. Gli errori vengono sempre riportati in console.
	public static long metodo_due(String in_url, String localPath, boolean log) {
		long time = System.currentTimeMillis();
		try {
			URL website = new URL(in_url);
			HttpURLConnection connection = (HttpURLConnection) website.openConnection(
					Proxy.NO_PROXY);
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(60000);
			long attesi = connection.getContentLengthLong();
			long scritti = 0;
			try (ReadableByteChannel rbc = Channels.newChannel(connection.getInputStream());
					FileOutputStream fos = new FileOutputStream(localPath)) {
				FileChannel out = fos.getChannel();
				long n;
				while ((n = out.transferFrom(rbc, scritti, 1 << 20)) > 0) {
					scritti += n;
				}
			} finally {
				connection.disconnect();
			}
			if (attesi >= 0 && scritti != attesi) {
				System.out.println("DWL - download incompleto: " + scritti +
						" byte su " + attesi + " attesi da " + in_url);
				return -1;
			}
			time = System.currentTimeMillis() - time;
			if (log) {
				System.out.println("DWL - metodo 2 - il download di " + in_url + " e' durato " + time + " millis");
			}
			return time;
		} catch (IOException e) {
			System.out.println("DWL - download fallito: " + in_url + " -> " + e);
			return -1;
		}
	}
	
	
}
