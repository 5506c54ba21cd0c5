/*
 * Lists the ticket topics offered to players. Each one maps to a request category, carries a
 * Russian display title and input hint, and formats the message body with its title.
 */
package pimm.launcher.ui;

enum SupportTopic
{
    /**
     * Several topics share a category. LAUNCHER, ACCESS and COMPLAINT send PROBLEM, while IDEA and
     * OTHER send QUESTION, so only the title line added by message tells these topics apart.
     */
    QUESTION("QUESTION", "Вопрос по игре", "Опишите, с чем нужна помощь на сервере."),
    LAUNCHER("PROBLEM", "Лаунчер и запуск игры",
            "Укажите версию лаунчера и текст ошибки. При необходимости приложите лог в сообщении."),
    ACCESS("PROBLEM", "Аккаунт и доступ к серверу",
            "Укажите игровой ник и проблему со входом или одобрением. Не отправляйте пароль."),
    BUG("BUG", "Ошибка в игре",
            "Опишите шаги, после которых появляется ошибка, и ожидаемый результат."),
    COMPLAINT("PROBLEM", "Жалоба на игрока",
            "Укажите ник игрока, время события и ссылки на доказательства."),
    APPEAL("APPEAL", "Обжалование наказания",
            "Укажите ник, причину наказания и почему его следует пересмотреть."),
    IDEA("QUESTION", "Предложение по проекту",
            "Расскажите, что хотите улучшить и чем это поможет игрокам."),
    OTHER("QUESTION", "Другое",
            "Опишите ситуацию — администрация поможет разобраться.");

    private final String category;
    private final String title;
    private final String hint;

    SupportTopic(String category, String title, String hint)
    {
        this.category = category; this.title = title; this.hint = hint;
    }

    String category() { return category; }
    String hint() { return hint; }

    /**
     * Prefixes the topic title and a blank line to the body, with leading and trailing whitespace
     * stripped from the body. A null body throws a NullPointerException.
     */
    String message(String body)
    {
        return "Тип обращения: " + title + "\n\n" + body.strip();
    }

    @Override public String toString() { return title; }
}
