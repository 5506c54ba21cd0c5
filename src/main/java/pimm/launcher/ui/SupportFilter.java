/*
 * Groups ticket states for filtering and shows Russian titles through toString. ACTIVE and HISTORY
 * split on the terminal states RESOLVED and CLOSED, ALL passes everything, and each other constant
 * matches its own name, ignoring case.
 */
package pimm.launcher.ui;

enum SupportFilter
{
    ACTIVE("Активные"), HISTORY("Завершённые"), ALL("Все статусы"),
    NEW("Новые"), IN_PROGRESS("В работе"), WAITING_PLAYER("Ждём игрока"),
    RESOLVED("Решённые"), CLOSED("Закрытые");

    private final String title;

    SupportFilter(String title) { this.title = title; }

    @Override public String toString() { return title; }

    boolean matches(String state)
    {
        // A null state is not terminal, so it counts as active.
        boolean terminal = "RESOLVED".equalsIgnoreCase(state)
                || "CLOSED".equalsIgnoreCase(state);
        return switch (this)
        {
            case ACTIVE -> !terminal;
            case HISTORY -> terminal;
            case ALL -> true;
            default -> name().equalsIgnoreCase(state);
        };
    }

    static SupportFilter parse(String value)
    {
        for (SupportFilter filter : values())
            if (filter.name().equalsIgnoreCase(value)) return filter;
        // An unknown or null value falls back to ACTIVE.
        return ACTIVE;
    }
}
