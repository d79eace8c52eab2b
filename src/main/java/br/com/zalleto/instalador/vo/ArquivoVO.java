/*
 * Snapshot of a local file's name, modification date and size, read once in the constructor. Later
 * changes to the file appear only if the setters are called.
 */
package br.com.zalleto.instalador.vo;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class ArquivoVO implements Serializable, Comparable<ArquivoVO> {

	private static final long serialVersionUID = 1L;

	private String nome;

	private Date dataModificacao;
	private long tamanho;
	private final File file;

	public ArquivoVO(File file) {
		this.file = file;
		this.nome = file.getName();
		this.dataModificacao = new Date(file.lastModified());
		this.tamanho = file.length();
	}

	public File getFile() {
		return file;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public Date getDataModificacao() {
		return dataModificacao;
	}

	public void setDataModificacao(Date dataModificacao) {
		this.dataModificacao = dataModificacao;
	}

	public long getTamanho() {
		return tamanho;
	}

	public void setTamanho(long tamanho) {
		this.tamanho = tamanho;
	}

	/**
	 * The division is done on longs, so any remainder is dropped before rounding: 1536 bytes gives
	 * 1 and 1023 gives 0.
	 */
	public long getTamanhoEmKB() {
		return Math.round(tamanho / 1024);
	}

	/**
	 * Names over 20 characters keep their first 20 and gain "...", so the result has at most 23
	 * characters.
	 */
	public String getNomeTruncado() {
		if (nome.length() > 20) {
			return nome.substring(0, 20).concat("...");
		} else {
			return nome;
		}
	}

	/**
	 * Compares the other object's date with this one's, so sorting puts the most recently modified
	 * file first.
	 */
	@Override
	public int compareTo(ArquivoVO o) {
		return o.getDataModificacao().compareTo(this.getDataModificacao());
	}

	@Override
	public String toString() {
		return "{"
				+ "nome=" + nome
				+ ", dataModificacao=" + dataModificacao
				+ ", tamanho=" + tamanho
				+ '}';
	}

	/**
	 * Hash and equality use only nome, so two files with the same name in different folders are
	 * equal, while compareTo orders by date.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(this.nome);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ArquivoVO other = (ArquivoVO) obj;
		if ((this.nome == null) ? (other.nome != null) : !this.nome.equals(other.nome)) {
			return false;
		}
		return true;
	}
}
