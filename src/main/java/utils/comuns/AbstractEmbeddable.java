package utils.comuns;

import java.io.Serializable;

/**
 * Base dos valores embutidos (@Embeddable) nas entidades; Memento guarda uma
 * cópia recursiva dos seus campos.
 */
public abstract class AbstractEmbeddable implements Serializable {

}
