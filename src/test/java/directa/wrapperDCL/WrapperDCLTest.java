/*
 * Runs each WrapperDCL job end to end as a separate java process and checks its merged output and
 * exit code. The child is launched from the packaged jar, or from target/classes for one check.
 * One loopback HTTP server, shared by all tests, serves files from target/cdn. Each run gets a
 * fresh temporary user.home, so downloads land in home/.directa/engine. The only direct call into
 * the class is metodo_due.
 */
package directa.wrapperDCL;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

// Ogni job di WrapperDCL avviato come i suoi utenti: java -jar target/wrapperDCL.jar,
// con user.home in una cartella temporanea e il CDN servito da target/cdn su loopback.
class WrapperDCLTest {
	/**
	 * Relative path, so tests must run from the project root after the jar is packaged.
	 */
	private static final String JAR = "target/wrapperDCL.jar";
	// nessun server in ascolto: ogni download fallisce
	private static final String CDN_SPENTO = "-Ddirecta.cdn=http://127.0.0.1:1/";
	/**
	 * Set once in avviaCdn; esegui reads base, so the server must be started before any test runs.
	 */
	private static HttpServer cdn;
	private static String base;

	@TempDir
	Path home;

	@BeforeAll
	static void avviaCdn() throws Exception {
		// Port 0 lets the OS pick a free port, read back below into base.
		cdn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		cdn.createContext("/", s -> {
			// The request path is appended to target/cdn, e.g. GET /Produzione/gson.jar reads
			// target/cdn/Produzione/gson.jar.
			Path f = Paths.get("target/cdn" + s.getRequestURI().getPath());
			byte[] dati = Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
			// Headers must go out before the body; length -1 means a 404 with no body, otherwise
			// the exact byte count.
			s.sendResponseHeaders(dati == null ? 404 : 200, dati == null ? -1 : dati.length);
			if (dati != null) {
				s.getResponseBody().write(dati);
			}
			s.close();
		});
		cdn.start();
		base = "http://127.0.0.1:" + cdn.getAddress().getPort() + "/";
	}

	@AfterAll
	static void fermaCdn() {
		cdn.stop(0);
	}

	// Avvia java con user.home e CDN di prova, poi le parti date (le ultime -D
	// vincono); torna l'output e, in fondo, "exit=" col codice d'uscita.
	private String esegui(String ingresso, String... parti) throws Exception {
		List<String> comando = new ArrayList<>(List.of("java", "-Duser.home=" + home, "-Ddirecta.cdn=" + base));
		comando.addAll(List.of(parti));
		ProcessBuilder pb = new ProcessBuilder(comando).redirectErrorStream(true);
		// Removed so values in the test runner's environment cannot reach the child.
		pb.environment().remove("DIRECTA_LINEA");
		pb.environment().remove("DIRECTA_CDN");
		Process p = pb.start();
		// Closing stdin after writing gives the child end-of-input, so prompts cannot wait
		// forever; job3 feeds three lines here.
		try (OutputStream in = p.getOutputStream()) {
			in.write(ingresso.getBytes());
		}
		// Reading all output before waitFor keeps the child from blocking on a full pipe; stderr
		// is merged into it.
		String out = new String(p.getInputStream().readAllBytes());
		return out + "exit=" + p.waitFor();
	}

	/**
	 * Expected argument echo, e.g. engine("bob","pw","") gives avviato con
	 * ["bob","pw","-log","-mc",""].
	 */
	private static String engine(String user, String password, String modo) {
		return "avviato con [\"" + user + "\",\"" + password + "\",\"-log\",\"-mc\",\"" + modo + "\"]";
	}

	@Test
	void job1_utenteEPasswordDaRigaDiComando() throws Exception {
		String out = esegui("", "-jar", JAR, "alice", "secret", "-demo");
		// The logged command masks the password as ****.
		assertTrue(out.contains("directa.standalone.StartEngine, alice, ****, -log, -mc, -demo]"), out);
		assertTrue(out.contains(engine("alice", "secret", "-demo")), out);
		assertTrue(out.contains("Esito process: 0"), out);
		assertTrue(new File(home.toFile(), ".directa/engine/gson.jar").isFile());
	}

	@Test
	void job2_fileDiCredenzialiConAcapo() throws Exception {
		Path cred = home.resolve("cred.txt");
		Files.writeString(cred, "bob;pw;-test\n");
		assertTrue(esegui("", "-jar", JAR, cred.toString()).contains(engine("bob", "pw", "-test")));
		// Without a mode field the mode argument is expected as an empty string.
		Files.writeString(cred, "bob;pw\n");
		assertTrue(esegui("", "-jar", JAR, cred.toString()).contains(engine("bob", "pw", "")));
	}

	@Test
	void job3_interattivo() throws Exception {
		String out = esegui("carol\nsegreta\n-demo\n", "-jar", JAR);
		assertTrue(out.contains("Insert password:"), out);
		assertTrue(out.contains(engine("carol", "segreta", "-demo")), out);
	}

	@Test
	void job4_lineaDaProprietaOProduzione() throws Exception {
		String out = esegui("", "-Ddirecta.linea=Nessuna", "-jar", JAR, "alice", "secret");
		// The line name from directa.linea is appended to base; without it the child uses
		// Produzione.
		assertTrue(out.contains("Scarico da " + base + "Nessuna/"), out);
		out = esegui("", "-jar", JAR, "alice", "secret");
		assertTrue(out.contains("Scarico da " + base + "Produzione/"), out);
	}

	@Test
	void job5_copiaLocaleOUscitaCon1() throws Exception {
		// A first run with the CDN up fills the local copy, then README.md is deleted to test a
		// missing file.
		esegui("", "-jar", JAR, "alice", "secret");
		Files.delete(home.resolve(".directa/engine/README.md"));
		// CDN spento: i jar locali bastano, l'accessorio mancante non ferma l'avvio
		String out = esegui("", CDN_SPENTO, "-jar", JAR, "alice", "secret");
		assertTrue(out.contains("Engine.jar non scaricato, proseguo con la copia locale"), out);
		assertTrue(out.contains("README.md non scaricato e non presente in locale"), out);
		assertTrue(out.endsWith("exit=0") && out.contains(engine("alice", "secret", "")), out);
		assertFalse(Files.exists(home.resolve(".directa/engine/Engine.jar.parziale")));
		// home vuota e nessun download: mancano i jar, esce con 1
		out = esegui("", "-Duser.home=" + home.resolve("vuota"), CDN_SPENTO, "-jar", JAR, "alice", "secret");
		assertTrue(out.contains("gson.jar non scaricato e non presente in locale"), out);
		assertTrue(out.endsWith("Impossibile avviare la DCL: mancano i file necessari.\nexit=1"), out);
	}

	@Test
	void job6_versioneDalManifest() throws Exception {
		String jar = esegui("", CDN_SPENTO, "-jar", JAR, "alice", "secret");
		// Expects the version from the versione system property, which must be set for the test
		// JVM.
		assertTrue(jar.startsWith("Versione Wrapper DCL " + System.getProperty("versione") + "\n"), jar);
		String classi = esegui("", CDN_SPENTO, "-cp", "target/classes", WrapperDCL.class.getName(), "alice", "secret");
		assertTrue(classi.startsWith("Versione Wrapper DCL sviluppo\n"), classi);
	}

	@Test
	void job7_metodoDue() throws Exception {
		Path dest = home.resolve("gson.jar");
		// Success returns a non-negative value and the file size matches the source; a 404 returns
		// -1.
		assertTrue(WrapperDCL.metodo_due(base + "Produzione/gson.jar", dest.toString(), false) >= 0);
		assertEquals(Files.size(Paths.get("target/cdn/Produzione/gson.jar")), Files.size(dest));
		assertEquals(-1, WrapperDCL.metodo_due(base + "Produzione/manca.jar", dest.toString(), true));
	}
}
