package unnamed;

public abstract class Resolver {
    public abstract boolean accepts(Request req);
    public abstract Entry[] resolve(Request req);
}
