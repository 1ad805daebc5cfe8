// Stand-in per l'engine del broker (directa.standalone.StartEngine in Engine.jar),
// che qui non si puo' avere: non e' l'engine, stampa solo gli argomenti con cui
// e' stato avviato, tramite Gson (senza gson.jar nel classpath non parte), ed esce con 0.
package directa.standalone;

import com.google.gson.Gson;

public class StartEngine {
	public static void main(String[] args) {
		System.out.println("StartEngine (stand-in) avviato con " + new Gson().toJson(args));
	}
}
