package hu.melrevel.map.callback;

/** Common callback interface */
public interface Task {

    /** Runs the callback */
    public abstract void run();
}
