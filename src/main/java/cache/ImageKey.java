package cache;

/** Identifies a cached image; keys that are equal name the same image. */
public interface ImageKey {
}
