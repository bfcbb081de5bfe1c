import org.junit.Test;
public class ExploreTmpTest {
    @Test
    public void explore() throws Exception {
        Phone.start();
        Phone.waitFor(() -> Phone.introStage() == 1, 5000);
        System.out.println("stage1 paused2=" + Phone.game.paused2 + " player=" + GameCanvas.musicPlayer + " track=" + Phone.field("currentTrack"));
        Phone.key(Phone.LS);
        for (int i = 0; i < 10; i++) {
            System.out.println("t" + i + " stage=" + Phone.introStage() + " paused2=" + Phone.game.paused2 + " player=" + GameCanvas.musicPlayer + " track=" + Phone.field("currentTrack") + " state=" + Phone.state());
            Phone.sleep(100);
        }
        Phone.waitFor(() -> Phone.state() == 3, 10000);
        Phone.sleep(300);
        System.out.println("menu paused2=" + Phone.game.paused2 + " player=" + GameCanvas.musicPlayer + " track=" + Phone.field("currentTrack") + " state=" + Phone.state()+ " hasSave=" + Phone.game.hasSave);
    }
}
