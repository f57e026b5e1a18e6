package f6;

/**
 * Hears the container the user chose in a ContainerSelector.
 */
public interface ContainerSelectionCallback {
    /**
     * containerId is the list row's stable item id, narrowed to int.
     */
    void onContainerSelected(int containerId);
}
