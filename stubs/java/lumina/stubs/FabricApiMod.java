package lumina.stubs;

/** Заглушка мода Fabric API: единственный класс jar-файла fabric-api-*.jar (см. GameFiles). */
public final class FabricApiMod {
}
