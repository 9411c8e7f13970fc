package unnamed;

public class Messenger {
    public volatile boolean cancelled;

    public Messenger() {
    }

    public void request(int id, String text, Object data, MenuCanvas canvas) {
    }

    public void checkAccount(MenuCanvas canvas) {
    }

    public void signIn(String user, String password, MenuCanvas canvas) {
    }

    public void sendRating(int rating, Object data, MenuCanvas canvas) {
    }

    public void requestList(String filter, int start, MenuCanvas canvas) {
    }

    public void requestOffers(MenuCanvas canvas) {
    }
}
