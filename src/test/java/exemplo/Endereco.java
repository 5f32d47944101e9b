/*
 * Holds a street and a city as a value embedded in Cliente; changing the street in place is
 * reported by the tests as a change to endereco.
 */
package exemplo;

import javax.persistence.Embeddable;

import utils.comuns.AbstractEmbeddable;

/**
 * Endereço embutido no cliente.
 */
@Embeddable
public class Endereco extends AbstractEmbeddable {

    private String rua;

    private String cidade;

    public Endereco() {
    }

    public Endereco(String rua, String cidade) {
        this.rua = rua;
        this.cidade = cidade;
    }

    public void setRua(String rua) {
        this.rua = rua;
    }

    public String getCidade() {
        return cidade;
    }

}
