package lumina.stubs;

/** Заглушка клиентского мода Lumina: единственный класс jar-файла Lumina-*.jar (см. GameFiles). */
public final class LuminaMod {
}
