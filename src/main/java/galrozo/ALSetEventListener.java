package galrozo;

/// ALSetEventListener is a callback implemented by all classes that
/// update their status when the set is changed.

public interface ALSetEventListener
{
    /// Call this method when the working set changes.
    public abstract void onSetUpdated();
}
