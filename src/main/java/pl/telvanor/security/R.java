package pl.telvanor.security;

public final class R {

    private R() {
        // Prywatny konstruktor zapobiega instantyzacji klasy R
    }
}
