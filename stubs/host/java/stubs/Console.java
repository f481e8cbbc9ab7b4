/*
 * Runs an interactive console inside a Robolectric JUnit test, so the Android classes work: main
 * runs the Session class through JUnitCore, prints the trace of each failure, and exits with 1 if
 * the test failed. Session starts a Device and reads standard input one line at a time. It skips
 * blank lines and lines starting with #, echoes each command, and passes it to Device, Browser,
 * Push, Downloads or PushNotificationManager. After each command it prints the screen. Commands
 * that only list something use continue, so the screen is not printed after them. An exception
 * from a command is printed as "erro:" and the loop goes on. quit, or the end of input, ends the
 * test normally.
 */
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import br.com.calvelio.EASY2Go.PushNotificationManager;
import br.com.calvelio.EASY2Go.R;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: the app in its host (Robolectric) against the stand-in portal, with a console that
 * plays the device's part. It reads one command a line from standard input and prints what the
 * screen shows after each. Commands: see help.
 */
public class Console {
    static final String HELP = String.join("\n",
            "login USUÁRIO SENHA   entra na página de login mostrada",
            "tap URL               segue um link da página (qualquer URL, inapp://... também)",
            "links                 lista os links da página",
            "wait N                passam N segundos (temporizadores do app e validade dos tokens)",
            "restart               fecha o app e o abre de novo (tokens guardados ficam)",
            "drawer [close]        abre (ou fecha) o menu lateral e lista os itens",
            "item RÓTULO           toca o item do menu com esse rótulo",
            "logout                toca o botão de sair do cabeçalho do menu",
            "back                  aperta o botão voltar",
            "offline | online      desliga ou liga a rede",
            "ask camera|location ORIGEM   uma página dessa origem pede câmera/microfone ou localização",
            "remove-task           remove a tarefa do app (serviços avisados, app fechado)",
            "close | launch        fecha o app / abre o app",
            "push TÍTULO|CORPO|URL|BADGE[|CANAL]   o serviço de push entrega uma mensagem a este aparelho",
            "push-token            o serviço de push dá um token novo a este aparelho",
            "push-test             toca o botão de teste de push do cabeçalho do menu",
            "notifications         lista as notificações mostradas",
            "open-notification N   toca a notificação N da lista",
            "refresh-badge | badge atualiza o badge pelo portal / mostra o badge do ícone",
            "download URL          a página inicia o download de URL (listener de download do WebView)",
            "fetch URL             a página pede URL (GET; /download/... é interceptado pelo app)",
            "finish-downloads      o serviço de download conclui os downloads pendentes",
            "downloads             lista a pasta Downloads",
            "choose pick CAMINHO | choose photo | choose cancel   a página pede um arquivo e o usuário responde",
            "quit                  sai");

    public static void main(String[] args) {
        Result r = new JUnitCore().run(Session.class);
        r.getFailures().forEach(f -> System.out.println("falha: " + f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = {Browser.class, Downloads.class})
    public static class Session {
        @Test
        public void run() throws Exception {
            Device d = new Device().start();
            System.out.println("EASY2Go no Robolectric; portal em https://portal.example. Digite help.");
            System.out.print(d.screen());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                String[] w = line.trim().split("\\s+", 2);
                String arg = w.length > 1 ? w[1] : "";
                if (w[0].isEmpty() || w[0].startsWith("#")) continue;
                System.out.println("> " + line.trim());
                try {
                    switch (w[0]) {
                        case "help": System.out.println(HELP); continue;
                        case "login": d.login(arg.split(" ")[0], arg.contains(" ") ? arg.split(" ", 2)[1] : ""); break;
                        case "tap": d.tap(arg); break;
                        case "links": Browser.links().forEach(System.out::println); continue;
                        case "wait": d.pass(Integer.parseInt(arg)); break;
                        case "restart": d.restart(); break;
                        case "drawer": d.drawer(!arg.equals("close")); break;
                        case "item": d.item(arg); break;
                        case "logout": d.tapView(R.id.logoutbutton); break;
                        case "back": d.back(); break;
                        case "offline": case "online": d.online(w[0].equals("online")); break;
                        case "ask":
                            String[] a = arg.split(" ", 2);
                            boolean ok = a[0].equals("camera") ? d.askCamera(a[1]) : d.askLocation(a[1]);
                            System.out.println("permissão " + a[0] + " para " + a[1] + ": " + (ok ? "concedida" : "negada"));
                            break;
                        case "remove-task": d.removeTask(); break;
                        case "close": d.close(); break;
                        case "launch": d.launch(); break;
                        case "push":
                            String[] p = (arg + "||||").split("\\|", -1);
                            Map<String, String> msg = new HashMap<>();
                            msg.put("channelId", Device.context.getString(R.string.notification_default_channel_id));
                            String[] keys = {"title", "body", "url", "badge", "channelId"};
                            for (int i = 0; i < keys.length; i++) if (!p[i].trim().isEmpty()) msg.put(keys[i], p[i].trim());
                            Push.send(FirebaseMessaging.currentToken(), msg);
                            d.settle();
                            break;
                        case "push-token": System.out.println("token novo: " + Push.newToken()); d.settle(); break;
                        case "push-test": d.tapView(R.id.pushButton); break;
                        case "notifications":
                            StatusBarNotification[] shown = d.notifications();
                            for (int i = 0; i < shown.length; i++) {
                                Bundle x = shown[i].getNotification().extras;
                                System.out.println(i + ": " + x.get("android.title") + " — " + x.get("android.bigText")
                                        + " (canal " + shown[i].getNotification().getChannelId() + ")");
                            }
                            continue;
                        case "open-notification": d.open(d.notifications()[Integer.parseInt(arg)]); break;
                        case "refresh-badge": PushNotificationManager.refreshBadge(Device.context); d.settle(); break;
                        case "badge": System.out.println("badge do ícone: " + d.badge); continue;
                        case "download": d.download(arg); break;
                        case "fetch": Browser.fetch(arg); d.settle(); break;
                        case "finish-downloads": Downloads.finish(); d.settle(); break;
                        case "downloads": System.out.println("Downloads: " + d.downloadsFolder()); continue;
                        case "choose": d.chooseFile(arg.split(" ")[0], arg.contains(" ") ? arg.split(" ", 2)[1] : null); break;
                        case "quit": return;
                        default: System.out.println("comando desconhecido: " + w[0] + "; digite help"); continue;
                    }
                } catch (Exception e) {
                    System.out.println("erro: " + e);
                }
                System.out.print(d.screen());
            }
        }
    }
}
